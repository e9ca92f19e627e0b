/*
 * Shows a single-choice list of subject ids and records the user's pick in "selection.xml".
 * Picking an id marks it selected, and picking the "- - -" entry marks every other listed id
 * deleted. The dialog then saves, notifies the host activity through onChange and closes.
 * setSubjects must be called before the dialog is shown, because onCreateDialog reads the array,
 * and the host activity must implement SelectDialogListener.
 */
package com.belrevo.timetable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SelectDialog extends DialogFragment {

    public interface SelectDialogListener {
        void onChange();
    }
    SelectDialogListener mListener;
    /**
     * Defaults to an empty array, so the list has no items if setSubjects was never called.
     */
    private String[] subjects = {};

    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // descriptive ClassCastException.
            mListener = (SelectDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SelectDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_subject)
                .setSingleChoiceItems(subjects, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new SubjectSelection reloads the saved file on each click, so choices
                        // saved earlier are kept and extended.
                        SubjectSelection subjectSelection = new SubjectSelection("selection.xml", getActivity().getApplicationContext());
                        // With subjects {"12", "15", "- - -"}, picking "- - -" adds 12 and 15 to
                        // the deleted list and removes them from selected.
                        if(subjects[which].equals("- - -")){
                            for(String string : subjects) {
                                if(!string.equals("- - -"))
                                    subjectSelection.addDeleted(string);
                            }
                        }else {
                            subjectSelection.addSelected(subjects[which]);
                        }
                        subjectSelection.save();
                        // The listener runs after save, so a host that rereads the file sees the
                        // new choice.
                        mListener.onChange();
                        dismiss();
                    }
                });
        return builder.create();
    }
}
