/*
 * Binds SpecialItem rows to a layout holding a cover image, a name, a secondary text line, and
 * play and more buttons. With mode 2 the secondary line shows a publish date relative to today;
 * any other mode shows a play count. Each button's tag holds its row position, and the two shared
 * click listeners use that position to fetch the item and forward it to SpecialItemListener. The
 * song-loader callbacks are implemented with empty bodies.
 */
package com.zaltatro.android.netmusic.discovery.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.adapter.AbstractListAdapter;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.common.helper.ImageUrlHelper;
import com.zaltatro.android.netmusic.discovery.entity.SpecialItem;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.framework.netmusic.loader.SongListLoader.OnSongsLoadedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DiscoverySpecialAdapter extends AbstractListAdapter<SpecialItem> implements
        OnSongsLoadedListener {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Read on every getView call, so a change shows only once the rows are redrawn.
     */
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    private SpecialItemListener listener;
    private ImageLoader imageLoader;

    private int currentYear;

    public DiscoverySpecialAdapter(final Context context, final SpecialItemListener listener,
                                   final ImageLoader imageLoader) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService("layout_inflater");
        this.listener = listener;
        this.imageLoader = imageLoader;

        this.currentYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public View getView(final int pos, View convertView,
                        final ViewGroup parent) {

        SpecialViewHolder specialHolder = null;

        if (convertView != null) {
            // The holder is stored under a keyed tag, so a recycled view whose tag holds something
            // else is replaced with a fresh inflation.
            Object tagObject = convertView.getTag(R.id.common_list_item_tag_id);
            if (tagObject instanceof SpecialViewHolder)
                specialHolder = (SpecialViewHolder) tagObject;
        }

        if (specialHolder == null) {
            convertView = inflater.inflate(R.layout.find_special_simple, null);
            specialHolder = new SpecialViewHolder(convertView);
        }

        SpecialItem data = getItem(pos);
        if (data != null) {
            String coverUrl = null;

            // coverUrl stays null when the item has no image path, and is passed to the image view
            // that way.
            if (!TextUtils.isEmpty(data.imgUrl)) {
                coverUrl = ImageUrlHelper.buildUrl(context, data.imgUrl, 1,
                        false);
            }
            if (imageLoader != null) {
                specialHolder.cover.setDefaultImageResId(R.drawable.bk_skin_bg);
                specialHolder.cover.setImageUrl(coverUrl, imageLoader);
            }

            // An empty name clears the text, so a recycled row does not keep the previous row's
            // name.
            if (!TextUtils.isEmpty(data.specialName)) {
                specialHolder.nameText.setText(data.specialName);
            } else {
                specialHolder.nameText.setText("");
            }

            if(mode == 2){
                // setCompoundDrawables draws using the drawable's own bounds, so the bounds are
                // set to its minimum size first.
                Drawable icon = context.getResources().getDrawable(
                        R.drawable.transparent_layer);
                icon
                        .setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                specialHolder.timeText.setCompoundDrawables(icon, null, null, null);
                specialHolder.timeText.setCompoundDrawablePadding(FileUtil.dip2px(context, 3.0F));

                String publishTime = formatPublishTime(data.publishTime);
                // A full year-month-day string splits into three parts and is drawn at 10dip.
                // Shorter results such as month-day, the today/yesterday words, or an empty string
                // from a failed parse are drawn at 15dip.
                if(publishTime.split("-").length > 2){
                    specialHolder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }else {
                    specialHolder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                }
                specialHolder.timeText.setText(publishTime);
            }else {
                Drawable icon = context.getResources().getDrawable(
                        R.drawable.music_playcount_icon);
                icon
                        .setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                specialHolder.timeText.setCompoundDrawables(icon, null, null, null);
                specialHolder.timeText.setCompoundDrawablePadding(FileUtil.dip2px(context, 3.0F));
                // The size is set again here because a recycled view may still carry the 10dip
                // size from a mode 2 row.
                specialHolder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                specialHolder.timeText.setText(formatPlayCount(data.playCount));
            }

            // The row position, not the item, is stored, so the click listeners read the item that
            // sits at that position when the tap happens.
            specialHolder.playButton.setTag(Integer.valueOf(pos));
            specialHolder.playButton.setOnClickListener(playClickListener);
            specialHolder.moreButton.setTag(Integer.valueOf(pos));
            specialHolder.moreButton.setOnClickListener(moreClickListener);
        }

        return convertView;
    }

    /**
     * Works out today's midnight by formatting the current time to a date and parsing it back. On
     * January 1 it uses formatDayTime, which only ever gives "today" or a full date. On any other
     * day it uses formatDate, which adds "yesterday" and month-day forms. A failed parse here
     * returns an empty string.
     */
    private String formatPublishTime(final String timeStr){
        String date = "";
        try{
            SimpleDateFormat currentDateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String currentDateStr = currentDateSdf.format(System.currentTimeMillis());
            Date currentDate = currentDateSdf.parse(currentDateStr);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // on January 1st dates from the previous year are shown in full
            if(month == 0 && day == 1){
                date = formatDayTime(timeStr);
            }else {
                date = formatDate(timeStr);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Parses the input as "yyyy-MM-dd HH:mm:ss" and compares it to today's midnight. Any
     * exception, including a parse failure, a null input or the future case, is caught and gives
     * an empty string.
     */
    private String formatDayTime(final String timeStr) {
        String date = "";
        try {
            SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            SimpleDateFormat currentDateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            long timeStrLong = standardSdf.parse(timeStr).getTime();
            String currentDateStr = currentDateSdf.format(System.currentTimeMillis());
            Date currentDate = currentDateSdf.parse(currentDateStr);
            long currentDateLong = currentDate.getTime();

            // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, one day. Anything at or
            // after tomorrow's midnight counts as the future.
            if (timeStrLong - currentDateLong >= DateUtils.DAY_IN_MILLIS) {
                throw new Exception(timeStr + " is a time from future");
            } else if (timeStrLong >= currentDateLong) {
                date="今天";
            } else if (timeStrLong < currentDateLong) {
                // Earlier times lose their clock part and show as a full date.
                date =  currentDateSdf.format(timeStrLong);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Splits time into windows around today's midnight M: from M-1 day up to M gives "昨天". Older
     * times give month-day within the same year, or a full date for earlier years. For example,
     * 23:00 two days before M lands in neither the today nor the yesterday window, so in the same
     * year it shows as month-day.
     */
    private String formatDate(final String timeStr){
        String date = "";
        try{
            SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            SimpleDateFormat currentDateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            long timeStrLong = standardSdf.parse(timeStr).getTime();
            String currentDateStr = currentDateSdf.format(System.currentTimeMillis());
            Date currentDate = currentDateSdf.parse(currentDateStr);
            long currentDateLong = currentDate.getTime();
            if (timeStrLong - currentDateLong >= DateUtils.DAY_IN_MILLIS) {
                throw new Exception(timeStr + " is a time from future");
            } else if (timeStrLong >= currentDateLong) {
                date="今天";
            } else if (timeStrLong < currentDateLong && timeStrLong >= (currentDateLong - DateUtils.DAY_IN_MILLIS)) {
                date="昨天";
            } else {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timeStrLong);
                int targetYear = c.get(Calendar.YEAR);
                c.setTime(currentDate);
                int currYear = c.get(Calendar.YEAR);
                // The year difference cannot be negative here, because inputs a day or more ahead
                // were already rejected.
                if(currYear - targetYear == 0){
                    SimpleDateFormat sf = new SimpleDateFormat("MM-dd", Locale.CHINA);
                    date = sf.format(timeStrLong);
                }else if(currYear - targetYear > 0){
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    date = sf.format(timeStrLong);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    private String formatPlayCount(final int count) {
        String countStr = "";
        // Counts of 10000 or more are rounded to the nearest ten thousand: 15000 gives 1.5, which
        // rounds to "2万", and 14999 gives "1万". Zero and small negative counts round to 0 and show
        // as "0万"; counts from 1 to 9999 show as plain digits.
        if (count >= 10000 || count <= 0) {
            long countAfterFormat = Math.round(count / 10000.0);
            countStr = String.valueOf(countAfterFormat) + "万";
        }
        else countStr = String.valueOf(count);

        return countStr;
    }

    private OnClickListener playClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only an Integer tag, as set in getView, is acted on; getItem may still return null
            // for a position no longer in the data, and then the tap is ignored.
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int pos = ((Integer) tag).intValue();
                SpecialItem item = getItem(pos);
                if (item != null) {
                    // The tapped button view is passed along with the item.
                    listener.onItemPlay(v, item);
                }
            }

        }
    };

    private OnClickListener moreClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Mirrors playClickListener but forwards only the item, to onItemMore.
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int pos = ((Integer) tag).intValue();
                SpecialItem item = getItem(pos);
                if (item != null) {
                    listener.onItemMore(item);
                }
            }

        }
    };

    /**
     * Both loader callbacks do nothing here.
     */
    @Override
    public void onSongsLoaded(KGSong[] songs) {
    }

    @Override
    public void onFmSongsLoaded(KGSong[] songs, int fmId, int fmType) {
    }

    /**
     * 接口回调
     *
     */
    public interface SpecialItemListener {
        /**
         * Called with the tapped play button and the item at its row position.
         */
        void onItemPlay(View v, SpecialItem item);

        void onItemMore(SpecialItem item);
    }

    /**
     * 视图Holder
     *
     */
    private class SpecialViewHolder {
        public NetworkImageView cover;
        public ImageButton playButton;
        public TextView nameText;
        public TextView timeText;
        public View moreButton;

        /**
         * Looks up each child view once per inflated row, then stores the holder under the keyed
         * tag that getView checks before reusing a view.
         */
        public SpecialViewHolder(final View view) {
            cover = (NetworkImageView) view
                    .findViewById(R.id.find_special_image);
            playButton = (ImageButton) view
                    .findViewById(R.id.find_special_play_btn);
            nameText = (TextView) view.findViewById(R.id.find_special_name);
            timeText = (TextView) view.findViewById(R.id.find_special_time);
            moreButton = view.findViewById(R.id.find_special_more);

            view.setTag(R.id.common_list_item_tag_id, this);
        }
    }
}
