package com.belrevo.timetable;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.joda.time.DateTime;

/**
 * Class to retrieve the news from the stored timetable
 */
public class News {
	
	/** List of news items **/
	private List<NewsItem> newsItems;
	
	/**
	 * Class constructor
	 * Parse the stored XML file
     * @param context context
	 */
	public News(Context context){
		
		newsItems = new ArrayList<>();

		parse(context);

	}
	
	/** Parse the stored timetable file **/
	private void parse(Context context){
		
		// Try to read xml
		try (InputStream fileIn = context.openFileInput("timeTableXml")) {

            Document document = new SAXBuilder().build(fileIn);
			// Expects root > news > item; a missing news element throws and is handled below.
			List<Element> list = document.getRootElement().getChild("news").getChildren("item");
			
			for (Element element: list){
				String date = element.getAttributeValue("date");

				// Parses the attribute with Joda-Time and reformats it as day, full month name,
				// year and 24-hour time.
				date = new DateTime(date).toString("d MMMM yyyy HH:mm");
				
				NewsItem newsItem = new NewsItem(element.getAttributeValue("headline"), 
						context.getString(R.string.news_written).replace("%n", element.getAttributeValue("name")).
						replace("%t", date), element.getContent(0).getValue());
				newsItems.add(newsItem);
			}
		} 
		catch (Exception e) {
			// A failure anywhere leaves an empty list rather than partial items.
			newsItems.clear();
			Log.v("News", e.toString());
		}
	}
	
	/***
	 * Returns the news items
	 * @return list of news items
	 */
	public List<NewsItem> getNewsItems(){
		return newsItems;
	}
}
