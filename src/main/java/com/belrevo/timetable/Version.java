/*
 * Reads the version code from the app's private "timeTableXml" file, using the code attribute of
 * the root's first version child. Parsing runs with external entities turned off. It returns 1
 * when the file is missing, unparsable, or lacks that element or attribute.
 */
package com.belrevo.timetable;

import android.content.Context;

import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class Version {
	
	public static int getVersionCode(Context context){
		int value = 1;
		try (InputStream input = context.openFileInput("timeTableXml")) {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = builder.build(input);
			Element root = document.getRootElement();
			Element newest = root.getChild("version");
			value = Integer.parseInt(newest.getAttributeValue("code"));
		}catch(Exception e){
			
		} 
		return value;
	}

}
