/*
 * Keeps two lists of subject ids, selected and deleted, and stores them in an XML file in internal
 * storage. The root element is "selection", with one "selected" or "deleted" child per id. The
 * constructor loads the file; if reading fails, it logs and writes an empty file when none exists.
 * addSelected and addDeleted keep an id in at most one list. Changes stay in memory until save is
 * called.
 */
package com.belrevo.timetable;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class SubjectSelection {
    /**
     * Insertion order is kept and is the order in which save writes the elements.
     */
    private List<String> selected = new ArrayList<>();
    private List<String> deleted = new ArrayList<>();
    private String path;
    private Context context;

    public SubjectSelection(String path , Context context) {
        this.path = path;
        this.context = context;
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream inputStream = context.openFileInput(path)) {

            Document document = new SAXBuilder().build(inputStream);

            // getChildren returns only direct children of the root, and getText on each gives the
            // stored id.
            List<Element> select = document.getRootElement().getChildren("selected");
            List<Element> delete = document.getRootElement().getChildren("deleted");

            for(Element element : select) {
                selected.add(element.getText());
            }

            for(Element element : delete) {
                deleted.add(element.getText());
            }
        } catch (Exception e) {
            Log.v("SubjectSelection", "Cannot read SubjectSelection");
            // A file that exists but cannot be parsed is left untouched, and the lists keep
            // whatever was read before the failure.
            if(!(new File(context.getFilesDir().getPath() + "/" + path)).exists()) {
                save();
            }
        }
    }

    public boolean containsDeleted(String test) {
        return deleted.contains(test);
    }

    public boolean containsSelected(String test) {
        return selected.contains(test);
    }

    public void addSelected(String item) {
        // Removing first moves an id out of deleted; the contains check prevents duplicates in
        // selected.
        deleted.remove(item);
        if (!containsSelected(item))
            selected.add(item);
    }

    public void addDeleted(String item) {
        // Mirror of addSelected: the id leaves selected and is added to deleted at most once.
        selected.remove(item);
        if (!containsDeleted(item))
            deleted.add(item);
    }

    /**
     * Only the in-memory lists are cleared; the file changes only after save.
     */
    public void removeAll() {
        selected = new ArrayList<>();
        deleted = new ArrayList<>();
    }

    public void save() {
        try {
            Document document = new Document(new Element("selection"));

            for (String string : selected)
                document.getRootElement().addContent(new Element("selected").setText(string));

            for (String string : deleted)
                document.getRootElement().addContent(new Element("deleted").setText(string));


            XMLOutputter xmlOutputter = new XMLOutputter();
            // Compact format writes the document without added indentation.
            xmlOutputter.setFormat(Format.getCompactFormat());
            // getFileStreamPath resolves the same file that openFileInput reads, and FileWriter
            // truncates it first.
            try (FileWriter writer = new FileWriter(context.getFileStreamPath(path))) {
                xmlOutputter.output(document, writer);
            }
            Log.v("SubjectSelection", "File saved");
        }catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
}
