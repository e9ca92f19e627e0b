/*
 * Holds one subject's marks across terms and builds the list of subjects from the saved timetable
 * XML file. parseGrades creates one Grade per subject of the first term and matches subjects
 * across terms by position, so the j-th subject of every term goes to the j-th Grade. Each Grade's
 * year, cert and exam lists run in parallel: index 0 holds localized header labels and each later
 * index holds one term's name, its Z marks and its K marks as joined strings.
 */
package com.belrevo.timetable;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class Grade {

    String name;
    /**
     * Read by index through getYear, getCert and getExam; parseGrades adds one entry to each list
     * per term, so the three lists keep the same length.
     */
    List<String> year = new ArrayList<>();
    List<String> cert = new ArrayList<>();
    List<String> exam = new ArrayList<>();
    Context context;

    public Grade(Context context) {

        year.add(context.getString(R.string.year));
        cert.add(context.getString(R.string.cert));
        exam.add(context.getString(R.string.exam));

        this.context = context;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getYear(int i) {
        return year.get(i);
    }

    public String getCert(int i) {
        return cert.get(i);
    }

    public String getExam(int i) {
        return exam.get(i);
    }

    @Override
    public String toString() {

        return name;
    }

    public static List<Grade> parseGrades(Context context) {

        try (InputStream inputStream = context.openFileInput("timeTableXml")) {

            Document document = new SAXBuilder().build(inputStream);

            List<Element> terms = document.getRootElement().getChild("marks").getChildren("term");

            // The number of Grades comes from the first term; an empty terms list makes get(0)
            // throw, and the catch below returns an empty list.
            int numberGrades = terms.get(0).getChildren("subject").size();

            List<Grade> grades = new ArrayList<>();

            for (int j = 0; j < numberGrades; j++) {

                grades.add(new Grade(context));
            }

            for (Element term : terms) {

                List<Element> subjects = term.getChildren("subject");

                for (int j = 0; j < subjects.size(); j++) {

                    String name = subjects.get(j).getAttributeValue("name");

                    // Each term overwrites the name, so the last term's name at this position
                    // wins.
                    grades.get(j).setName(name);

                    try {

                        grades.get(j).year.add(term.getAttributeValue("name"));

                        String cert = "";
                        String exam = "";

                        for (Element item : subjects.get(j).getChildren("mark")) {

                            // K marks go to exam and Z marks to cert, and other types are ignored;
                            // a mark without a type throws, and the outer catch then stores empty
                            // strings for this term.
                            if (item.getAttributeValue("type").equals("K")) {

                                exam += item.getAttributeValue("value") + ", ";
                            } else if (item.getAttributeValue("type").equals("Z")) {

                                cert += item.getAttributeValue("value") + ", ";
                            }
                        }

                        try {

                            // Drops the trailing ", ": marks 2 and 3 give "2, 3, " and then "2,
                            // 3". With no marks the string stays "".
                            if (exam.contains(",")) {
                                exam = exam.substring(0, exam.length() - 2);
                            }

                        } catch (Exception e) {

                        } finally {

                            grades.get(j).exam.add(exam);
                        }

                        try {

                            if (cert.contains(",")) {
                                cert = cert.substring(0, cert.length() - 2);
                            }

                        } catch (Exception e) {

                        } finally {

                            grades.get(j).cert.add(cert);
                        }

                    } catch (Exception e) {

                        grades.get(j).cert.add("");
                        grades.get(j).exam.add("");
                    }
                }
            }
            return grades;

        } catch (Exception e) {

            // A missing file, malformed XML or a missing marks element all end here, and callers
            // receive an empty list.
            Log.e("Grade", e.toString());

            return new ArrayList<>();
        }
    }
}
