/*
 * Loads the news items of the stored timetable once and binds each to a row of item_news with
 * three text fields in a ListView; with no items the list is simply empty.
 */
package com.belrevo.timetable;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the news of the stored timetable in the order they are stored, newest first.
 */
public class NewsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        final List<NewsItem> newsItems = new News(getApplicationContext()).getNewsItems();

        ArrayAdapter<NewsItem> adapter = new ArrayAdapter<NewsItem>(getApplicationContext(), R.layout.item_news, R.id.news_caption, newsItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and fills news_caption with the item's
                // toString; the lines below overwrite it with the title and fill the other two
                // fields.
                View view = super.getView(position, convertView, parent);
                // The captured list is the one the adapter holds, so the position picks the same
                // item the adapter shows.
                NewsItem newsItem = newsItems.get(position);

                ((TextView) view.findViewById(R.id.news_caption)).setText(newsItem.getTitle());
                ((TextView) view.findViewById(R.id.news_date)).setText(newsItem.getWritten());
                ((TextView) view.findViewById(R.id.news_content)).setText(newsItem.getContent());
                return view;
            }
        };

        ((ListView) findViewById(R.id.news_listView)).setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.news_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
