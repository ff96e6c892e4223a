/*
 * Shows an `EditTextDialog` over a bare activity with a title and padded input. It checks that the
 * title bar is shown, the input has focus, and that OK passes the trimmed text to the positive
 * listener and closes the dialog.
 */
package com.zaltatro.android.mediatransfer.aptransfer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextDialogTest {

	@Test
	public void opensWithItsTitleAndHandsBackTheTrimmedText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final EditTextDialog dialog = new EditTextDialog(activity);
		final String[] text = new String[1];
		// The listener reads `getText()` when OK is clicked; the one-element array carries the
		// result out of the lambda.
		dialog.setPositiveButtonClickListener(v -> text[0] = dialog.getText());
		dialog.showTitle("Rename");
		dialog.setInputText("  My songs ");
		dialog.show();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.edit_text_dialog_title_bar).getVisibility());
		assertEquals("Rename", ((TextView) dialog.findViewById(R.id.edit_text_dialog_title)).getText().toString());
		assertTrue(((EditText) dialog.findViewById(R.id.edit_text_dialog_input)).hasFocus());
		dialog.findViewById(R.id.button_dialog_ok).performClick();
		assertEquals("My songs", text[0]);
		assertFalse(dialog.isShowing());
	}
}
