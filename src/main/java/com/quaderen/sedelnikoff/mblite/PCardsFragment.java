package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.m;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.k_2;
import androidx.recyclerview.widget.o_2;

import colors.ResourceColors;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.galrenix.FilterDialogFragment;
import app.galrenix.PCard;
import app.galrenix.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Фрагмент главного окна приложения.
 */

public class PCardsFragment extends m {

    public static final int DEFAULT_VALUE = 0;
    Session filter; // Параметры установки фильтра для выборки ПЛ из БД
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PCardsAdapter adapter; // Адаптер списка ПЛ на основе курсора
    List<PCard> selectedCards; // Список выбранных пользователем ПЛ для редактирования
    private boolean actionMode; // Признак Action-Mode для редактирования
    private int selectedCount;   // Количество выбранных пользователем ПЛ
    private RecyclerView.v smoothScroller;

    private ActionModeListener actionModeListener;
    private int backPosition;

    public PCardsFragment() {
        this.actionMode = false;
    }

    @Override
    public void G(int requestCode, int resultCode, Intent data) {

        // A result that is not OK turns the filter off only for request 1, and the list then shows
        // all cards. Other cancelled requests are ignored.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1) {
                filter.done = false;
                // The reload and the menu refresh happen only while both checks hold.
                if (D() && e() != null) {
                    reloadCursor();
                    e().invalidateOptionsMenu();
                }
            }
            return;
        }

        switch (requestCode) {
            case 1:  // Установка фильтра
                // The dialog's instance replaces the filter. Setting done makes reloadCursor apply
                // its date range and fields.
                filter = (Session) data.getSerializableExtra("com.quaderen.lbs.photombl.filter");
                filter.done = true;
                reloadCursor();
                break;
            case 2: // Подтверждение удаления ПК с ПЛ из БД
                // The "YESNO" extra must be present. Casting a missing value to boolean throws.
                boolean request = (boolean) data.getSerializableExtra("YESNO");
                if (request) {
                    long rows = 0;
                    // rows sums what deletePcard returns for each card. A card whose delete throws
                    // adds nothing and shows its own error dialog, and the loop goes on with the
                    // rest.
                    for (PCard card : selectedCards) {
                        try {
                            rows += DataRepository.getInstance(e()).deletePcard(card);
                        } catch (Exception e) {
                            MessageDialogFragment
                                    .newMessageInstance(B(R.string.del_error))
                                    .v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                        }
                    }
                    Snackbar.j(c0(),
                            B(R.string.rows_del) + rows, 0).k();
                    // The selection is cleared before the reload, so the new cards are drawn
                    // white.
                    selectedCards = null;
                    reloadCursor();
                    exitActionMode();
                }
                break;
            default:
                super.G(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void H(Context context) {
        super.H(context);
        // The host context must implement ActionModeListener, or this cast throws
        // ClassCastException.
        actionModeListener = (ActionModeListener) context;
    }

    @Override
    public void I(Bundle savedInstanceState) {

        super.I(savedInstanceState);

        o0(true);
        j0(true);

        // The keys match those written in R. A backPosition of -1 means there is no position to
        // restore.
        if (savedInstanceState != null) {
            filter = (Session) savedInstanceState.getSerializable("com.quaderen.sedelnikoff.mblite.filter");
            backPosition = savedInstanceState.getInt("com.quaderen.sedelnikoff.mblite.back_position", -1);
        } else {
            filter = new Session(); // Начальная установка параметров фильтра
            backPosition = -1;
        }

        // Scroller used to return the list to the saved position
        smoothScroller = new o_2(a0()) {
            @Override
            public int h() {
                return -1; // привязка к началу элемента
            }
        };
    }

    @Override
    public void J(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_pcards, menu);

        MenuItem exitMenuItem = menu.findItem(R.id.menu_item_exit_pcards);
        MenuItem cloneMenuItem = menu.findItem(R.id.menu_item_clone_pcards);
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_item_delete_pcards);
        MenuItem filterMenuItem = menu.findItem(R.id.memu_item_filter);
        MenuItem helpMenuItem = menu.findItem(R.id.memu_item_help);

        // Outside action mode the exit, clone and delete items are removed and the toolbar gets
        // its normal look. Inside it the filter and help items are removed instead. The listener
        // gets true when actionMode is false, and false when it is true.
        if (!actionMode) {
            actionModeListener.onActionModeChanged(true);
            menu.removeItem(exitMenuItem.getItemId());
            menu.removeItem(cloneMenuItem.getItemId());
            menu.removeItem(deleteMenuItem.getItemId());

            ((PCardsActivity) a0()).setAppBarScrollable(true);
            a0().setTitle(B(R.string.app_name));
            ((PCardsActivity) a0()).toolbar.setTitleTextColor(Color.WHITE);
            ((PCardsActivity) a0()).toolbar
                    .setBackgroundColor(ResourceColors.getColor(a0(), R.color.colorPrimary));
        } else {
            actionModeListener.onActionModeChanged(false);
            menu.removeItem(filterMenuItem.getItemId());
            menu.removeItem(helpMenuItem.getItemId());
            ((PCardsActivity) a0()).setAppBarScrollable(false);
            ((PCardsActivity) a0()).toolbar.setTitleTextColor(Color.BLACK);
            ((PCardsActivity) a0()).toolbar
                    .setBackgroundColor(ResourceColors.getColor(a0(), R.color.colorLGray));
        }
    }

    @Override
    public View K(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pcards, container, false);

        recyclerView = view.findViewById(R.id.PCardsRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new k_2());
        layoutManager = new LinearLayoutManager(1, false);
        recyclerView.setLayoutManager(layoutManager);

        FloatingActionButton FAB = a0().findViewById(R.id.fab);
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PCard pCard = new PCard(DataRepository.getInstance(e()).params);

                long id = DataRepository.getInstance(e()).insertPcard(pCard);
                // A positive id opens the editor for the new card. -99 shows the max_pcards_count
                // message, and any other value shows err_upd.
                if (id > 0) {
                    r0(PcardMeterActivity.createIntent(e(), id));
                } else if (id == -99L) {
                    MessageDialogFragment.newMessageInstance(
                            B(R.string.max_pcards_count))
                            .v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                } else {
                    MessageDialogFragment.newMessageInstance(
                            B(R.string.err_upd))
                            .v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                }
            }
        });
        return view;

    }

    @Override
    public void M() {
        super.M();
        // Cleared so the fragment keeps no reference to its former context.
        actionModeListener = null;
    }

    @Override
    public boolean P(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_exit_pcards:
                // Leaving from the menu also drops the saved position, so the next reload does not
                // scroll.
                selectedCards = null; // Снимаем выбор всех записей ПЛ
                backPosition = -1;
                adapter.a.b();
                exitActionMode();
                return false;

            case R.id.menu_item_clone_pcards:

                // Exactly one selected card can be cloned. Only owner, driver, carNum and
                // volumeMethod are copied, and the rest keep PCard's defaults. Whatever the
                // outcome, the selection is cleared and action mode ends.
                if (selectedCards.size() == 1) {
                    PCard pcard = new PCard();
                    pcard.owner = selectedCards.get(0).owner;
                    pcard.driver = selectedCards.get(0).driver;
                    pcard.carNum = selectedCards.get(0).carNum;
                    pcard.volumeMethod = selectedCards.get(0).volumeMethod;

                    long id = DataRepository.getInstance(e()).insertPcard(pcard);
                    if (id > 0) {
                        r0(PcardMeterActivity.createIntent(e(), id));
                    } else if (id == -99L) {
                        MessageDialogFragment.newMessageInstance(
                                B(R.string.max_pcards_count))
                                .v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                    } else {
                        MessageDialogFragment.newMessageInstance(
                                B(R.string.err_upd))
                                .v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                    }
                } else { // Выбран (загружен в память) не один ПЛ !!!
                    MessageDialogFragment
                            .newMessageInstance(B(R.string.many_record))
                            .v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                }
                selectedCards = null; // Снимаем выбор всех записей ПЛ
                this.adapter.a.b();
                exitActionMode();
                return false;

            case R.id.menu_item_delete_pcards:
                // Deletion happens only after confirmation. The dialog answers with request code
                // 2, which G handles.
                if (selectedCards.size() > 0) {
                    MessageDialogFragment dialog = MessageDialogFragment
                            .newConfirmInstance(B(R.string.del_request));
                    dialog.p0(this, 2);
                    dialog.v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                } else {
                    MessageDialogFragment
                            .newMessageInstance(B(R.string.not_record))
                            .v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                }
                return false;

            case R.id.memu_item_filter:
                // The current filter goes to the dialog under "param", and the answer comes back
                // to G with request code 1.
                Session params = filter;
                FilterDialogFragment dialog = new FilterDialogFragment();
                Bundle args = new Bundle();
                args.putSerializable("param", params);
                dialog.h0(args);
                dialog.p0(this, 1);
                dialog.v0(a0().u(), "com.quaderen.sedelnikoff.mblite.3");
                return false;

            case R.id.memu_item_help:
                Intent intent = new Intent(e(), HelpActivity.class);
                intent.putExtra("help_id", "6");
                r0(intent);
                return false;
            default:
                break;
        }
        return false;
    }

    @Override
    public void R(Bundle outState) {
        // These keys must stay equal to the ones read in I.
        outState.putSerializable("com.quaderen.sedelnikoff.mblite.filter", filter);
        outState.putInt("com.quaderen.sedelnikoff.mblite.back_position", backPosition);
    }

    @Override
    public void S() {

        super.S();
        // Each call rebuilds the adapter from a fresh query. The title changes only in action
        // mode.
        reloadCursor();
        updateTitle();
    }

    /**
     * Обновляет заголовок в зависимости от количества выбранных ПЛ.
     */
    private void updateTitle() {

        if (actionMode) {
            // Example: 3 selected out of 20 rows gives "3", then the from string, then "20". The
            // total is the cursor's row count.
            a0().setTitle(selectedCount + B(R.string.from) + adapter.a());
        }
    }

    /**
     * Всегда вызывается при выходе из Action-Mode.
     */
    private void exitActionMode() {

        // Invalidating the menu makes J rebuild it with the normal-mode items.
        actionMode = false;
        a0().invalidateOptionsMenu();
    }

    private void reloadCursor() {

        DataRepository db = DataRepository.getInstance(e());
        MbliteDbHelper.PcardCursor cursor;

        // With the filter on, the date range always applies. Name, comment and code each add an
        // equality condition only when they are non-null and non-empty, matching owner, driver and
        // car_num in that order. Arguments are added in placeholder order. Example: name "A" and
        // code "B" give "... and owner = ? and car_num = ? order by" with args start, end, "A",
        // "B".
        if (filter.done) {
            StringBuilder query = new StringBuilder();
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(filter.start.getTime()));
            args.add(String.valueOf(filter.end.getTime()));
            if (filter.name != null && !filter.name.equals("")) {
                query.append(" and owner = ?");
                args.add(filter.name);
            }
            if (filter.comment != null && !filter.comment.equals("")) {
                query.append(" and driver = ?");
                args.add(filter.comment);
            }
            if (filter.code != null && !filter.code.equals("")) {
                query.append(" and car_num = ?");
                args.add(filter.code);
            }
            // This space separates the last condition, or the date range, from "order by", which
            // has no leading space.
            query.append(" ");
            String sql = "select _id, uuid, shipping_date, owner, driver, car_num, volume_metod, logs_count, volume, comment, created, updated from pcards where shipping_date >= ? and shipping_date <= ?"
                    + query.toString() + "order by shipping_date desc";
            cursor = new MbliteDbHelper.PcardCursor(db.dbHelper.getReadableDatabase()
                    .rawQuery(sql, args.toArray(new String[0])));
        } else {
            cursor = new MbliteDbHelper.PcardCursor(db.dbHelper.getReadableDatabase()
                    .rawQuery("select _id, uuid, shipping_date, owner, driver, car_num, volume_metod, logs_count, volume, comment, created, updated from pcards order by shipping_date desc",
                            null));
        }

        adapter = new PCardsAdapter(cursor);
        recyclerView.setAdapter(adapter);

        // Only positions above 0 are restored. The position is reset afterwards, so later reloads
        // leave the list where it is.
        if (backPosition > 0) {
            smoothScroller.a = backPosition;
            layoutManager.H0(smoothScroller);
            backPosition = -1;
        }
    }

    /**
     * Слушатель длинного нажатия переключает активити в режим выбора нескольких
     * ПК с ПЛ для редактирования (и нажатия на пиктограмму - переход на
     * PcardMeterActivity).
     */
    class PCardViewHolder extends RecyclerView.z_2 {

        TextView shippingDateView;
        TextView ownerView;
        TextView carNumView;
        TextView volumeView;
        ImageView imageView;
        CardView cardView;
        int position;
        PCard card;

        PCardViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap toggles this card in selectedCards and switches its
                    // background between grey and white. selectedCount changes with it. contains
                    // and remove rely on PCard equality. Outside selection mode, card stays null
                    // until LoadCardTask has filled this holder, so an earlier tap does nothing.
                    if (fragment().selectedCards != null) { // Включен режим выбора
                        // записей ПК для редактирования
                        // Выбираем/снимаем выбор этого ПЛ

                        if (fragment().selectedCards.contains(card)) {
                            fragment().selectedCards.remove(card);
                            cardView.setCardBackgroundColor(Color.WHITE);
                            selectedCount--;
                        } else {
                            fragment().selectedCards.add(card);
                            cardView.setCardBackgroundColor(Color.GRAY);
                            selectedCount++;
                        }
                        updateTitle();

                    } else if (card != null) {

                        // Запоминаем первую полностью видимую позицию списка
                        View topView = layoutManager
                                .Y0(0, layoutManager.x(), true, false);
                        // When no view is found, -1 is stored and nothing is restored later.
                        backPosition = topView == null ? -1 : layoutManager.Q(topView);

                        PCardsFragment.this.r0(PcardMeterActivity
                                .createIntent(PCardsFragment.this.e(), card.id));
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press starts selection only when none is active. Later long presses
                    // are consumed without changing anything.
                    if (selectedCards == null) {
                        selectedCards = new ArrayList<>();
                        fragment().selectedCards.add(card);
                        actionMode = true;

                        PCardsFragment.this.a0().invalidateOptionsMenu();
                        selectedCount = 1;
                        updateTitle();
                        cardView.setCardBackgroundColor(Color.GRAY);
                        // The next reloadCursor scrolls back to this position.
                        backPosition = layoutManager.U0();
                    }
                    return true;
                }
            });

            shippingDateView = itemView.findViewById(R.id.ShippingDateTextView);
            ownerView = itemView.findViewById(R.id.OwnerTextView);
            carNumView = itemView.findViewById(R.id.CarNumTextView);
            volumeView = itemView.findViewById(R.id.vTextView);
            imageView = itemView.findViewById(R.id.CardImageView);
            cardView = itemView.findViewById(R.id.PCardView);
        }

        PCardsFragment fragment() {
            return PCardsFragment.this;
        }

    }

    private class PCardsAdapter extends RecyclerView.d {

        private final MbliteDbHelper.PcardCursor cursor;

        PCardsAdapter(MbliteDbHelper.PcardCursor cursor) {
            super();
            this.cursor = cursor;
        }

        @Override
        public RecyclerView.z_2 e(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(PCardsFragment.this.e());
            View itemView = inflater.inflate(R.layout.card_pcards, parent, false);

            return new PCardViewHolder(itemView);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void d(RecyclerView.z_2 holder, int position) {
            PCardViewHolder h = (PCardViewHolder) holder;
            MbliteDbHelper.PcardCursor cursor = this.cursor;
            // The position is set before the task starts, because the task reads the cursor row at
            // holder.position. Each bind starts its own task.
            h.position = position;

            LoadCardTask task = new LoadCardTask(h);
            task.execute(cursor);
        }

        @Override
        public int a() {
            // A missing cursor counts as an empty list.
            return (cursor != null) ? cursor.getCount() : 0;
        }
    }

    public interface ActionModeListener {
        void onActionModeChanged(boolean enabled);
    }
}
