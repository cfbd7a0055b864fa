package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 14's U1 tab: the bundled point files fill member_point and replace BonusU1Table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until U1GO compiles
public class BonusAPIUtilTest {

	@Test
	public void pointFilesReplaceTheU1LogAndSetTotals() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BonusAPIUtil.setContext(app);
		BonusAPIUtil.getAllU1Bonus();
		ArrayList<HashMap<String, String>> net = BonusAPIUtil.getAllU1Bonus();

		assertEquals(1, net.size());
		assertEquals("128", app.getSharedPreferences("member_point", 0).getString("POINT", null));
		DBAdapter db = new DBAdapter(app);
		Cursor c = db.open().fetchAllBonusU1Data();
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("128", c.getString(c.getColumnIndex("PNT_NEW")));
		assertEquals("藍象廷", c.getString(c.getColumnIndex("DEP_NAME")));
		db.close();
	}
}
