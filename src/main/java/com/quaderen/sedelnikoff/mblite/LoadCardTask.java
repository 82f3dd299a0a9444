/*
 * Fills one list row of PCardsFragment in two phases. doInBackground moves the shared cursor to
 * the holder's position, reads the PCard into holder.card and loads a scaled photo drawable for
 * it. onPostExecute then writes those values into the holder's views. A false result means the
 * cursor had no row there, and the views are left untouched. The row background depends on whether
 * holder.card is in the fragment's selectedCards, using the same gray and white that the
 * fragment's click listeners set.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import app.galrenix.ItemRecord;
import app.galrenix.PCard;
import app.galrenix.PhotoUtils;

import java.util.List;
import java.util.UUID;

/**
 * Фоновое задание - загружает данные ПЛ из курсора и его фото для отображения в карточке.
 */
public class LoadCardTask extends AsyncTask<MbliteDbHelper.PcardCursor, Void, Boolean> {

    private final PCardsFragment.PCardViewHolder holder;
    /**
     * Built on the background thread and read only in onPostExecute, where a null value clears the
     * image view.
     */
    private BitmapDrawable image;

    LoadCardTask(PCardsFragment.PCardViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    protected Boolean doInBackground(MbliteDbHelper.PcardCursor... cursors) {

        MbliteDbHelper.PcardCursor cursor = cursors[0];
        // The position is stored by onBindViewHolder and read here when the task runs, so an
        // out-of-range position leaves the cursor before the first row or after the last.
        cursor.moveToPosition(holder.position);
        // Both checks are evaluated, and either one being true means there is no row to read.
        if (cursor.isAfterLast() | cursor.isBeforeFirst()) return false;

        holder.card = cursor.getPcard();

        PCardsFragment fragment = holder.fragment();
        UUID uuid = holder.card.uuid;
        int size = PCardsFragment.DEFAULT_VALUE;

        // When the fragment is no longer attached, no photo lookup is made and the row shows no
        // image.
        ItemRecord photo = fragment.isAdded() ?
                DataRepository.getInstance(fragment.getActivity()).getPhoto(uuid) : null;

        if (photo != null) {
            image = PhotoUtils.loadScaledDrawable(fragment.requireActivity(), photo.title, 5);
        } else {
            image = null;
        }

        return true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            holder.shippingDateView.setText(DataRepository.dateTimeFormat.format(holder.card.shippingDate));
            holder.ownerView.setText(holder.card.owner);
            holder.carNumView.setText(holder.card.carNum);
            if (holder.card.logsCount > 0) {
                // The %( flag shows a negative number in parentheses with two decimals, so with a
                // dot as decimal separator 12.345 gives "12.35" and -3.5 gives "(3.50)". With
                // logsCount 4 the text reads "12.35 / 4".
                holder.volumeView.setText(String.format("%(.2f", holder.card.volume)
                        + " / " + holder.card.logsCount);
            } else {
                holder.volumeView.setText(String.format("%(.2f", holder.card.volume));
            }
            holder.imageView.setImageDrawable(image);

            List<PCard> list = holder.fragment().selectedCards;
            // selectedCards is null outside selection mode, so every row is then painted white.
            if (list != null && list.contains(holder.card)) {
                holder.cardView.setCardBackgroundColor(Color.GRAY);
            } else {
                holder.cardView.setCardBackgroundColor(Color.WHITE);
            }
        }
    }
}
