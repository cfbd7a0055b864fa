package tw.com.telvavo.u1go;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmokeTest {
	@Test
	public void starts() {
		assertNotNull(RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.ic_launcher));
	}
}
