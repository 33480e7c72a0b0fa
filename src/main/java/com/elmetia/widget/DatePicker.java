/*
 * Shows a popup with three ListView columns that all edit one shared Calendar, date. Each Column
 * is the adapter and click listener of its list. A tap calls select, which changes date and
 * redraws every column, since a new month or year can change the number of days and which rows are
 * marked. show builds the views, sizes the popup from config and scrolls each column to its chosen
 * value; OK hands a copy of date to the handler. show does not reset date, so showing the same
 * picker again starts from the date chosen last.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.sdk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Popup date picker: a year, a month and a day column, each a list of itemLayout rows, inside the
 * containerLayout, with an OK button below. It opens on today; OK sends the chosen date as a
 * Calendar in the handler message's obj and closes the popup.
 */
public class DatePicker
{
    public static class Config
    {
        /**
         * The first year of the year column; the column runs from here to the current year.
         */
        public int minYear = 1900;
        public int containerLayout;
        public int itemLayout;
        /**
         * Height of one row in pixels; each column is this times VISIBLE_ROWS tall.
         */
        public int itemHeight;
        public View anchorView;
        /**
         * Only the size counts: the popup is that large, centred on the screen.
         */
        public Rect bounds;
        /**
         * Vertical offset passed to showAtLocation, added to the centred position.
         */
        public int marginTop;
        public SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        public SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
        public SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    }

    /** How many rows each column shows. */
    public static final int VISIBLE_ROWS = 7;

    public Config config;
    public Calendar date = Calendar.getInstance();
    public PopupWindow popup;
    public Column[] columns;

    public void show(Context context, Config config, final Handler handler)
    {
        this.config = config;
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(config.containerLayout, null);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        columns = new Column[] {
                new Column(context, Calendar.YEAR, config.yearFormat),
                new Column(context, Calendar.MONTH, config.monthFormat),
                new Column(context, Calendar.DAY_OF_MONTH, config.dayFormat) };
        for (Column column : columns)
        {
            // Width 0 with weight 1 gives the three columns equal shares of the row.
            row.addView(column.list, new LinearLayout.LayoutParams(0, config.itemHeight * VISIBLE_ROWS, 1f));
        }
        container.addView(row);

        // The OK button reuses the row layout; it is inflated against the container only to get
        // its layout params, and is added further down.
        TextView ok = (TextView) LayoutInflater.from(context).inflate(config.itemLayout, container, false);
        ok.setText(R.string.kt_confirm);
        ok.setGravity(Gravity.CENTER);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popup.dismiss();
                // A copy is sent, so later taps on a reused picker do not change the Calendar the
                // handler got.
                handler.obtainMessage(0, date.clone()).sendToTarget();
            }
        });
        container.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.kt_dateselector_action_height)));

        int width = config.bounds != null ? config.bounds.width() : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = config.bounds != null ? config.bounds.height() : ViewGroup.LayoutParams.WRAP_CONTENT;
        popup = new PopupWindow(container, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(config.anchorView, Gravity.CENTER, 0, config.marginTop);
        // Done after the popup is shown, so each column opens with its chosen value near the
        // middle.
        for (Column column : columns)
        {
            column.scrollToSelection();
        }
    }

    /**
     * Sets one field of the date; a day past the end of the new month becomes its last day.
     */
    public void select(int field, int value)
    {
        int day = date.get(Calendar.DAY_OF_MONTH);
        if (field != Calendar.DAY_OF_MONTH)
        {
            // The day is set to 1 before the month or year changes, so the lenient Calendar does
            // not roll into the next month. The old day is then clamped: 31 January with the month
            // set to February in a non-leap year gives 28 February.
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.set(field, value);
            date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        else
        {
            date.set(field, value);
        }
        // Every column is refreshed, because the day count and the marked rows of the other
        // columns can change too.
        for (Column column : columns)
        {
            column.notifyDataSetChanged();
        }
    }

    /**
     * One column: the values of a Calendar field, shown in its format; the chosen one is selected.
     */
    public class Column extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        public int field;
        public SimpleDateFormat format;
        public ListView list;
        public Context context;

        public Column(Context context, int field, SimpleDateFormat format)
        {
            this.context = context;
            this.field = field;
            this.format = format;
            list = new ListView(context);
            list.setVerticalScrollBarEnabled(false);
            list.setAdapter(this);
            list.setOnItemClickListener(this);
        }

        @Override
        public int getCount()
        {
            switch (field)
            {
            case Calendar.YEAR:
                // One row per year from minYear to the current year inclusive; with minYear 1900
                // and a current year of 1900 + 50, that is 51 rows.
                return Calendar.getInstance().get(Calendar.YEAR) - config.minYear + 1;
            case Calendar.MONTH:
                return 12;
            default:
                return date.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        }

        public int valueAt(int position)
        {
            switch (field)
            {
            case Calendar.YEAR:
                return config.minYear + position;
            case Calendar.MONTH:
                // Calendar.MONTH counts from 0, so row and value are the same; days count from 1,
                // hence position + 1 below.
                return position;
            default:
                return position + 1;
            }
        }

        public int positionOf(int value)
        {
            // The inverse of valueAt.
            return field == Calendar.YEAR ? value - config.minYear : field == Calendar.MONTH ? value : value - 1;
        }

        @Override
        public Object getItem(int position)
        {
            return valueAt(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView view = (TextView) convertView;
            if (view == null)
            {
                view = (TextView) LayoutInflater.from(context).inflate(config.itemLayout, parent, false);
                view.setGravity(Gravity.CENTER);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.itemHeight));
            }
            // A copy of date, set to day 1, takes the row's value and is formatted. This keeps a
            // month row such as April from rolling into May when date is on the 31st.
            Calendar shown = (Calendar) date.clone();
            shown.set(Calendar.DAY_OF_MONTH, 1);
            shown.set(field, valueAt(position));
            view.setText(format.format(shown.getTime()));
            // The row of the current value is marked selected and fully opaque; the others are
            // half transparent.
            boolean chosen = valueAt(position) == date.get(field);
            view.setSelected(chosen);
            view.setAlpha(chosen ? 1f : 0.5f);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            select(field, valueAt(position));
        }

        public void scrollToSelection()
        {
            // Puts the chosen row in the middle of the seven shown: day 15 is row 14, so the list
            // starts at row 11; near the top it starts at row 0.
            list.setSelection(Math.max(0, positionOf(date.get(field)) - VISIBLE_ROWS / 2));
        }
    }
}
