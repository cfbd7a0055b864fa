/*
 * Checks MobileCardActivity's edit mode, where cards can be deleted, exported to a backup zip and
 * imported again, and checks the card detail screen with its actions. It reuses CardScanTest's
 * activity helpers and MobileCardTest.names to read the shown list. Dialogs are found through
 * ShadowDialog.getLatestDialog and their buttons are clicked directly. An import runs in the
 * activity's importTask; the test waits on that task with get(), then idles the main looper so its
 * result reaches the list. The detail test keeps its ActivityController so it can take the screen
 * through a restart after an edit.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.telvavo.u1go.CardScanTest.cardImage;
import static tw.com.telvavo.u1go.CardScanTest.start;
import static tw.com.telvavo.u1go.CardScanTest.started;
import static tw.com.telvavo.u1go.CardScanTest.text;
import static tw.com.telvavo.u1go.CardScanTest.type;
import static tw.com.telvavo.u1go.MobileCardTest.names;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Member cards deleted, backed up and restored, and the card detail. The cards' pictures are never shown:
 * Robolectric's default (legacy) graphics can't decode the file:// pictures ImageView.setImageURI
 * is given, which a device (and Robolectric's native graphics) decodes.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsJobTest {

	/** A card of the given columns (name, value, ...). */
	static int addCard(String... kv) {
		// Arguments are read as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException; a new adapter is opened for each call, and the new row
		// id comes back as an int.
		HashMap<String, String> card = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			card.put(kv[i], kv[i + 1]);
		return (int) new DBAdapter(RuntimeEnvironment.getApplication()).open().createCard(card);
	}

	/** A backup holds the cards and their pictures; a card deleted in edit mode comes back on import. */
	@Test
	public void aDeletedCardComesBackFromTheBackup() throws Exception {
		// Setting up one activity first stores the demo card, so the list starts with it at
		// position 0 and the cards added below follow it.
		Robolectric.buildActivity(MobileCardActivity.class).setup(); // the demo card
		addCard(DatabaseHelper.KEY_cardName, "A");
		addCard(DatabaseHelper.KEY_cardName, "B", DatabaseHelper.KEY_cardBarcodePic, "b.png");
		// This activity only supplies the files directory; the picture is a blank PNG, because the
		// test checks only that the file exists.
		File picture = cardImage(Robolectric.setupActivity(MobileCardActivity.class), "b.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// A fresh activity, so its list holds the demo card, A and B.
		MobileCardActivity cards = Robolectric.buildActivity(MobileCardActivity.class).setup().get();
		DragListView list = cards.listview_card1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0); // edit mode
		shadowOf(Looper.getMainLooper()).idle();
		cards.findViewById(R.id.btn_MobileCardExport).performClick();
		// The export dialog's text ends with the backup's file name, which is used below to pick
		// that same file on import.
		String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview)).getText().toString();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();

		// Row 2 is B; checking its box marks it for deletion, and deleting it also removes its
		// picture.
		list.getChildAt(2).findViewById(R.id.checkBox_card).performClick();
		cards.findViewById(R.id.btn_MobileCardDel).performClick();
		assertEquals(Arrays.asList("示範商場", "A"), names(cards));
		assertFalse(picture.exists());

		cards.findViewById(R.id.btn_MobileCardImport).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		RadioGroup files = (RadioGroup) pick.findViewById(R.id.radioGroup_import);
		// The import picker shows one radio button per backup file, labelled with the file name;
		// the one that ends the exported text is clicked.
		for (int i = 0; i < files.getChildCount(); i++)
			if (shown.endsWith(((TextView) files.getChildAt(i)).getText().toString()))
				files.getChildAt(i).performClick();
		pick.findViewById(R.id.dialog_import_btn_ok).performClick();
		((AsyncTask<?, ?, ?>) cards.importTask).get(); // until its result reaches the main thread, the shown list and its adapter agree
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Polls up to 200 times 20 ms, about 4 s, for the restored list to show three cards.
		for (int i = 0; i < 200 && names(cards).size() < 3; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("示範商場", "A", "B"), names(cards));
		assertTrue(picture.exists());
		// A new activity reads the cards from the database, so the restore was stored as well as
		// shown.
		assertEquals(Arrays.asList("示範商場", "A", "B"), names(Robolectric.setupActivity(MobileCardActivity.class)));
	}

	/** With no backup folder the picker is empty; a backup whose dump can't be read leaves the cards and closes the spinner. */
	@Test
	public void anUnreadableBackupLeavesTheCards() throws Exception {
		MobileCardActivity cards = Robolectric.buildActivity(MobileCardActivity.class).setup().get();
		DragListView list = cards.listview_card1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0); // edit mode
		// Removing the backup folder is what leaves the picker with no files.
		cards.backup_directory.delete();
		cards.findViewById(R.id.btn_MobileCardImport).performClick();
		assertEquals(0, ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup_import)).getChildCount());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_import_btn_cancel).performClick();

		cards.backup_directory.mkdirs();
		// A zip holding one small XML table, which the import is expected to fail to read as
		// cards.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cards.backup_directory, "MobileCard_bad.zip")));
		zip.putNextEntry(new ZipEntry("MobileCard_bad.xml"));
		zip.write("<table><row><col>A</col></row></table>".getBytes("UTF-8"));
		zip.close();
		cards.findViewById(R.id.btn_MobileCardImport).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		((RadioGroup) pick.findViewById(R.id.radioGroup_import)).getChildAt(0).performClick();
		pick.findViewById(R.id.dialog_import_btn_ok).performClick();
		((AsyncTask<?, ?, ?>) cards.importTask).get();
		// Runs the task's result on the main thread, where the list and the loading dialog are
		// updated.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("示範商場"), names(cards));
		// A failed import must still dismiss the loading dialog.
		assertFalse(cards.mLoadingDialog.isShowing());
	}

	/** The detail links phone, mail and address, opens the barcode full-screen, and shows an edit on return. */
	@Test
	public void theDetailCallsMailsMapsShowsTheBarcodeAndReloadsAfterAnEdit() {
		int id = addCard(DatabaseHelper.KEY_cardName, "My shop", DatabaseHelper.KEY_cardPhone, "02-1234-5678",
				DatabaseHelper.KEY_cardAddress, "台北市信義路1號", DatabaseHelper.KEY_cardEmail, "me@shop.example",
				DatabaseHelper.KEY_cardBarcodeText, "4710088", DatabaseHelper.KEY_cardBarcodePic, "none.png"); // a file not there (see above)
		// The controller is kept so the screen can be paused and restarted after the edit.
		ActivityController<MobileCardDetailActivity> controller = Robolectric.buildActivity(MobileCardDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MobileCardDetailActivity.class).putExtra("位置", id)).setup();
		MobileCardDetailActivity detail = controller.get();
		assertEquals("My shop", text(detail, R.id.textView_Card_Detail_TitleName));
		assertEquals("4710088", text(detail, R.id.textView_card_detail_barcode));
		assertNotNull(((ImageView) detail.findViewById(R.id.imageView_card_detail_card)).getDrawable()); // the default front

		detail.findViewById(R.id.textView_Card_Detail_Phone).performClick();
		// The phone confirmation dialog names the shop; after OK, a tel: intent is started.
		assertEquals("撥打 My shop", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_phone_textview)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_phone_btn_ok).performClick();
		assertEquals("tel:02-1234-5678", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.textView_Card_Detail_Email).performClick();
		// The e-mail action uses the same dialog and OK button as the phone action.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_phone_btn_ok).performClick();
		assertEquals("mailto:me@shop.example", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.textView_Card_Detail_Address).performClick();
		// The address opens MapActivity with the shop's name as an extra.
		assertEquals("My shop", started(detail, MapActivity.class).getStringExtra("店家名稱"));

		detail.findViewById(R.id.imageView_card_detail_barcode).performClick();
		Barcode1Activity barcode = start(Barcode1Activity.class, started(detail, Barcode1Activity.class));
		assertEquals("4710088", text(barcode, R.id.textView_BarcodeText));
		// A tap anywhere on the full-screen barcode closes it.
		barcode.findViewById(R.id.BarcodeLayout).performClick();
		assertTrue(barcode.isFinishing());

		detail.findViewById(R.id.btn_Card_Detail_Edit).performClick();
		MobileCard_EditActivity edit = start(MobileCard_EditActivity.class, started(detail, MobileCard_EditActivity.class));
		type(edit, R.id.editText_CardEdit_Name, "Our shop");
		edit.findViewById(R.id.btn_CardEditSave).performClick();
		// Taking the screen through pause, stop, restart and resume is what makes it reload the
		// card, so the saved name appears.
		controller.pause().stop().restart().start().resume();
		assertEquals("Our shop", text(detail, R.id.textView_Card_Detail_TitleName));
	}
}
