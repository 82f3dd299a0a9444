/*
 * Shows the pcards table as a RecyclerView list, newest shipping date first and optionally
 * narrowed by a filter, and lets the user open, create, clone or delete entries. reloadCursor runs
 * the query and installs a new PCardsAdapter, and each bound row starts a LoadCardTask on that
 * adapter's cursor. Selection mode is driven by selectedCards: a long click creates the list and
 * sets actionMode, plain clicks then toggle rows, and the exit, clone and delete menu actions end
 * it through exitActionMode, which makes onCreateOptionsMenu rebuild the toolbar. The filter and
 * delete dialogs answer through onActivityResult with request codes 1 and 2. filter and
 * backPosition are kept through the saved state bundle.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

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

public class PCardsFragment extends Fragment {

    public static final int DEFAULT_VALUE = 0;
    /**
     * When filter.done is set, reloadCursor applies its date range and its non-empty name, comment
     * and code fields.
     */
    Session filter; // Параметры установки фильтра для выборки ПЛ из БД
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PCardsAdapter adapter; // Адаптер списка ПЛ на основе курсора
    /**
     * A null value means selection mode is off, and the click listeners and LoadCardTask test for
     * null here rather than reading actionMode.
     */
    List<PCard> selectedCards; // Список выбранных пользователем ПЛ для редактирования
    private boolean actionMode; // Признак Action-Mode для редактирования
    /**
     * Moved by one on each toggle and set to 1 by a long click; it is never recounted from
     * selectedCards.
     */
    private int selectedCount;   // Количество выбранных пользователем ПЛ
    private RecyclerView.SmoothScroller smoothScroller;

    /**
     * This is the hosting context, cast in onAttach, so a host that does not implement
     * ActionModeListener makes onAttach throw ClassCastException.
     */
    private ActionModeListener actionModeListener;
    /**
     * List position to scroll back to on the next reloadCursor. Only values above 0 start a
     * scroll, so 0 and -1 both mean no scroll.
     */
    private int backPosition;

    public PCardsFragment() {
        this.actionMode = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A filter dialog that ends without RESULT_OK turns filtering off and reloads the full
        // list. Any other request that is not OK is ignored.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1) {
                filter.done = false;
                if (isAdded() && getActivity() != null) {
                    reloadCursor();
                    getActivity().invalidateOptionsMenu();
                }
            }
            return;
        }

        switch (requestCode) {
            case 1:  // Установка фильтра
                // The dialog returns a whole new Session under this extra, and it replaces the
                // current filter before done is set.
                filter = (Session) data.getSerializableExtra("com.quaderen.lbs.photombl.filter");
                filter.done = true;
                reloadCursor();
                break;
            case 2: // Подтверждение удаления ПК с ПЛ из БД
                boolean request = (boolean) data.getSerializableExtra("YESNO");
                // Only a true answer deletes. False leaves the selection and selection mode as
                // they are.
                if (request) {
                    long rows = 0;
                    // Each card is deleted on its own and the returned row counts are added up. A
                    // failing card shows a dialog and the loop goes on with the next one, so the
                    // snackbar counts only rows actually removed.
                    for (PCard card : selectedCards) {
                        try {
                            rows += DataRepository.getInstance(getActivity()).deletePcard(card);
                        } catch (Exception e) {
                            MessageDialogFragment
                                    .newMessageInstance(getString(R.string.del_error))
                                    .show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                        }
                    }
                    Snackbar.make(requireView(),
                            getString(R.string.rows_del) + rows, Snackbar.LENGTH_LONG).show();
                    // Clearing the selection before the reload means the new rows are bound white.
                    selectedCards = null;
                    reloadCursor();
                    exitActionMode();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        actionModeListener = (ActionModeListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With a retained instance, fields such as selectedCards and actionMode survive
        // configuration changes and onCreate is not repeated for them. The bundle below is read
        // when the fragment is created anew.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The keys match those onSaveInstanceState writes. A backPosition of -1 means there is no position to
        // restore.
        if (savedInstanceState != null) {
            filter = (Session) savedInstanceState.getSerializable("com.quaderen.sedelnikoff.mblite.filter");
            backPosition = savedInstanceState.getInt("com.quaderen.sedelnikoff.mblite.back_position", -1);
        } else {
            filter = new Session(); // Начальная установка параметров фильтра
            backPosition = -1;
        }

        // Scroller used to return the list to the saved position
        smoothScroller = new LinearSmoothScroller(requireActivity()) {
            @Override
            public int getVerticalSnapPreference() {
                return -1; // привязка к началу элемента
            }
        };
    }

    /**
     * The full menu is inflated every time, then the items of the other mode are removed. Normal
     * mode keeps filter and help, and selection mode keeps exit, clone and delete.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_pcards, menu);

        MenuItem exitMenuItem = menu.findItem(R.id.menu_item_exit_pcards);
        MenuItem cloneMenuItem = menu.findItem(R.id.menu_item_clone_pcards);
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_item_delete_pcards);
        MenuItem filterMenuItem = menu.findItem(R.id.memu_item_filter);
        MenuItem helpMenuItem = menu.findItem(R.id.memu_item_help);

        if (!actionMode) {
            // The listener gets the opposite of actionMode: true here in normal mode, false in
            // selection mode.
            actionModeListener.onActionModeChanged(true);
            menu.removeItem(exitMenuItem.getItemId());
            menu.removeItem(cloneMenuItem.getItemId());
            menu.removeItem(deleteMenuItem.getItemId());

            ((PCardsActivity) requireActivity()).setAppBarScrollable(true);
            requireActivity().setTitle(getString(R.string.app_name));
            ((PCardsActivity) requireActivity()).toolbar.setTitleTextColor(Color.WHITE);
            ((PCardsActivity) requireActivity()).toolbar
                    .setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
        } else {
            // In selection mode the title is left to updateTitle, which shows the selected count.
            actionModeListener.onActionModeChanged(false);
            menu.removeItem(filterMenuItem.getItemId());
            menu.removeItem(helpMenuItem.getItemId());
            ((PCardsActivity) requireActivity()).setAppBarScrollable(false);
            ((PCardsActivity) requireActivity()).toolbar.setTitleTextColor(Color.BLACK);
            ((PCardsActivity) requireActivity()).toolbar
                    .setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorLGray));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pcards, container, false);

        recyclerView = view.findViewById(R.id.PCardsRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The floating button belongs to the activity layout, so this listener is set again each
        // time the view is created and replaces the earlier one.
        FloatingActionButton FAB = requireActivity().findViewById(R.id.fab);
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new card takes its starting values from the repository's params.
                PCard pCard = new PCard(DataRepository.getInstance(getActivity()).params);

                long id = DataRepository.getInstance(getActivity()).insertPcard(pCard);
                // A positive id is the new row and opens in PcardMeterActivity. -99 shows the
                // max_pcards_count message, and any other value shows err_upd.
                if (id > 0) {
                    startActivity(PcardMeterActivity.createIntent(getActivity(), id));
                } else if (id == -99L) {
                    MessageDialogFragment.newMessageInstance(
                            getString(R.string.max_pcards_count))
                            .show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                } else {
                    MessageDialogFragment.newMessageInstance(
                            getString(R.string.err_upd))
                            .show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                }
            }
        });
        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        actionModeListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns false, so Android still offers the item to other handlers after
        // this fragment has acted on it.
        switch (item.getItemId()) {
            case R.id.menu_item_exit_pcards:
                selectedCards = null; // Снимаем выбор всех записей ПЛ
                // Leaving selection mode through exit also drops the stored scroll position.
                backPosition = -1;
                // Rebinding every row runs LoadCardTask again, and it paints each row white now
                // that selectedCards is null.
                adapter.notifyDataSetChanged();
                exitActionMode();
                return false;

            case R.id.menu_item_clone_pcards:

                // A clone copies only owner, driver, carNum and volumeMethod into a fresh PCard,
                // so other fields keep PCard's defaults. The selection is cleared after the if, so
                // selection mode ends in every outcome, including the many_record case.
                if (selectedCards.size() == 1) {
                    PCard pcard = new PCard();
                    pcard.owner = selectedCards.get(0).owner;
                    pcard.driver = selectedCards.get(0).driver;
                    pcard.carNum = selectedCards.get(0).carNum;
                    pcard.volumeMethod = selectedCards.get(0).volumeMethod;

                    // The returned id is handled the same way as for the floating button.
                    long id = DataRepository.getInstance(getActivity()).insertPcard(pcard);
                    if (id > 0) {
                        startActivity(PcardMeterActivity.createIntent(getActivity(), id));
                    } else if (id == -99L) {
                        MessageDialogFragment.newMessageInstance(
                                getString(R.string.max_pcards_count))
                                .show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                    } else {
                        MessageDialogFragment.newMessageInstance(
                                getString(R.string.err_upd))
                                .show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                    }
                } else { // Выбран (загружен в память) не один ПЛ !!!
                    MessageDialogFragment
                            .newMessageInstance(getString(R.string.many_record))
                            .show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                }
                selectedCards = null; // Снимаем выбор всех записей ПЛ
                this.adapter.notifyDataSetChanged();
                exitActionMode();
                return false;

            case R.id.menu_item_delete_pcards:
                // Deletion happens only after confirmation. The dialog answers with request code
                // 2, which onActivityResult handles.
                if (selectedCards.size() > 0) {
                    MessageDialogFragment dialog = MessageDialogFragment
                            .newConfirmInstance(getString(R.string.del_request));
                    dialog.setTargetFragment(this, 2);
                    dialog.show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                } else {
                    MessageDialogFragment
                            .newMessageInstance(getString(R.string.not_record))
                            .show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                }
                return false;

            case R.id.memu_item_filter:
                // The current filter goes to the dialog under "param", and the answer comes back
                // to onActivityResult with request code 1.
                Session params = filter;
                FilterDialogFragment dialog = new FilterDialogFragment();
                Bundle args = new Bundle();
                args.putSerializable("param", params);
                dialog.setArguments(args);
                dialog.setTargetFragment(this, 1);
                dialog.show(requireActivity().getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.3");
                return false;

            case R.id.memu_item_help:
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra("help_id", "6");
                startActivity(intent);
                return false;
            default:
                break;
        }
        // Items not handled above reach this line and also return false.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must stay equal to the ones read in onCreate.
        outState.putSerializable("com.quaderen.sedelnikoff.mblite.filter", filter);
        outState.putInt("com.quaderen.sedelnikoff.mblite.back_position", backPosition);
    }

    @Override
    public void onResume() {

        super.onResume();
        // The table is queried again each time the fragment resumes, so rows changed while another
        // activity was on top are shown. A backPosition stored before leaving is applied here.
        reloadCursor();
        updateTitle();
    }

    /**
     * Обновляет заголовок в зависимости от количества выбранных ПЛ.
     */
    private void updateTitle() {

        if (actionMode) {
            // The title is the selected count, then the from string, then the total row count;
            // with 3 selected of 20 rows it reads "3", from, "20". adapter is already set here
            // because onResume calls reloadCursor first.
            requireActivity().setTitle(selectedCount + getString(R.string.from) + adapter.getItemCount());
        }
    }

    /**
     * Всегда вызывается при выходе из Action-Mode.
     */
    private void exitActionMode() {

        // Invalidating the menu makes onCreateOptionsMenu rebuild it with the normal-mode items.
        actionMode = false;
        // selectedCards and selectedCount are left to the callers, and selectedCount is reset only
        // by the next long click.
        requireActivity().invalidateOptionsMenu();
    }

    private void reloadCursor() {

        DataRepository db = DataRepository.getInstance(getActivity());
        MbliteDbHelper.PcardCursor cursor;

        // With done set, the date range is always applied, and each non-empty name, comment or
        // code adds one equality condition. Each condition's value is added to args in the same
        // order as its ? in the query.
        if (filter.done) {
            StringBuilder query = new StringBuilder();
            List<String> args = new ArrayList<>();
            // Both bounds are passed as millisecond timestamps turned into strings.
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
            // The space separates the optional conditions from the order by clause. With only a
            // name set, the tail becomes " and owner = ? order by shipping_date desc" with three
            // arguments.
            query.append(" ");
            String sql = "select _id, uuid, shipping_date, owner, driver, car_num, volume_metod, logs_count, volume, comment, created, updated from pcards where shipping_date >= ? and shipping_date <= ?"
                    + query.toString() + "order by shipping_date desc";
            cursor = new MbliteDbHelper.PcardCursor(db.dbHelper.getReadableDatabase()
                    .rawQuery(sql, args.toArray(new String[0])));
        } else {
            // Without a filter, every row is listed, newest shipping date first.
            cursor = new MbliteDbHelper.PcardCursor(db.dbHelper.getReadableDatabase()
                    .rawQuery("select _id, uuid, shipping_date, owner, driver, car_num, volume_metod, logs_count, volume, comment, created, updated from pcards order by shipping_date desc",
                            null));
        }

        // The earlier cursor is closed after the row loads already queued on the serial executor.
        if (adapter != null) AsyncTask.SERIAL_EXECUTOR.execute(adapter.cursor::close);
        adapter = new PCardsAdapter(cursor);
        // Setting a new adapter rebinds the visible rows, and each one starts a LoadCardTask on
        // the new cursor.
        recyclerView.setAdapter(adapter);

        // The stored position is used once: it is reset to -1 as soon as the scroll starts, so
        // later reloads leave the list where it is.
        if (backPosition > 0) {
            smoothScroller.setTargetPosition(backPosition);
            layoutManager.startSmoothScroll(smoothScroller);
            backPosition = -1;
        }
    }

    /**
     * Слушатель длинного нажатия переключает активити в режим выбора нескольких
     * ПК с ПЛ для редактирования (и нажатия на пиктограмму - переход на
     * PcardMeterActivity).
     */
    class PCardViewHolder extends RecyclerView.ViewHolder {

        TextView shippingDateView;
        TextView ownerView;
        TextView carNumView;
        TextView volumeView;
        ImageView imageView;
        CardView cardView;
        /**
         * Adapter position from the latest bind, which LoadCardTask reads to move the cursor.
         */
        int position;
        /**
         * Set by LoadCardTask in the background, so it stays null until the first load finishes,
         * and a plain click before then does nothing.
         */
        PCard card;

        PCardViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection mode is recognised by selectedCards being non-null, not by
                    // actionMode.
                    if (fragment().selectedCards != null) { // Включен режим выбора
                        // записей ПК для редактирования
                        // Выбираем/снимаем выбор этого ПЛ

                        if (fragment().selectedCards.contains(card)) {
                            fragment().selectedCards.remove(card);
                            cardView.setCardBackgroundColor(Color.WHITE);
                            // The counter moves with each toggle, and updateTitle shows it at
                            // once.
                            selectedCount--;
                        } else {
                            fragment().selectedCards.add(card);
                            cardView.setCardBackgroundColor(Color.GRAY);
                            selectedCount++;
                        }
                        updateTitle();

                    } else if (card != null) {

                        // Запоминаем первую полностью видимую позицию списка
                        // When no view is found, -1 is stored and nothing is restored later.
                        backPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

                        PCardsFragment.this.startActivity(PcardMeterActivity
                                .createIntent(PCardsFragment.this.getActivity(), card.id));
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click acts only outside selection mode. Inside it, the click is
                    // consumed with no effect.
                    if (selectedCards == null) {
                        selectedCards = new ArrayList<>();
                        fragment().selectedCards.add(card);
                        actionMode = true;

                        PCardsFragment.this.requireActivity().invalidateOptionsMenu();
                        selectedCount = 1;
                        updateTitle();
                        cardView.setCardBackgroundColor(Color.GRAY);
                        // Here the first partly visible position is kept, while a plain click
                        // keeps the first fully visible one.
                        backPosition = layoutManager.findFirstVisibleItemPosition();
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

        /**
         * Gives code outside the fragment, such as LoadCardTask, the owning fragment instance.
         */
        PCardsFragment fragment() {
            return PCardsFragment.this;
        }

    }

    private class PCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Each adapter holds its own cursor, and reloadCursor queues that cursor's close when it
         * replaces the adapter.
         */
        private final MbliteDbHelper.PcardCursor cursor;

        PCardsAdapter(MbliteDbHelper.PcardCursor cursor) {
            super();
            this.cursor = cursor;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(PCardsFragment.this.getActivity());
            View itemView = inflater.inflate(R.layout.card_pcards, parent, false);

            return new PCardViewHolder(itemView);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PCardViewHolder h = (PCardViewHolder) holder;
            MbliteDbHelper.PcardCursor cursor = this.cursor;
            // The position is stored before the task is queued, because the task reads it only
            // when it runs.
            h.position = position;

            LoadCardTask task = new LoadCardTask(h);
            task.execute(cursor);
        }

        @Override
        public int getItemCount() {
            // The count is the cursor's row count, fixed at query time until reloadCursor installs
            // a new adapter.
            return (cursor != null) ? cursor.getCount() : 0;
        }
    }

    public interface ActionModeListener {
        /**
         * Called from onCreateOptionsMenu with true in normal mode and false in selection mode.
         */
        void onActionModeChanged(boolean enabled);
    }
}
