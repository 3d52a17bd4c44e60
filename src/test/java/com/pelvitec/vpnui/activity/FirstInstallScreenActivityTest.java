package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.views.DataIntroFragment;
import com.pelvitec.vpnui.views.PrivacyIntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class FirstInstallScreenActivityTest {
	@Test
	public void agreeingToTermsOnLastIntroPageSetsUpAndOpensHome() throws Exception {
		ShadowOCEngine.reset();
		EngineBinding.connect();
		Application app = RuntimeEnvironment.getApplication();
		FirstInstallScreenActivity a = Robolectric.buildActivity(FirstInstallScreenActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.agree_button).performClick();
		assertTrue(VpnPreferences.isOcSetupComplete(app));
		assertTrue(app.getSharedPreferences("vpn_prefs", 0).getBoolean("vpn_terms_agreed", false));
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// the home screen asks for the VPN consent it was sent to prepare
		ShadowVpnService.setPrepareResult(new Intent("consent"));
		HomeScreen h = Robolectric.buildActivity(HomeScreen.class, home).setup().get();
		assertEquals("consent", shadowOf(h).getNextStartedActivityForResult().intent.getAction());
	}

	/** The colours of the dots drawn across the middle of the page indicator, as the screen shows it. */
	static int[] indicatorDots(FirstInstallScreenActivity a) {
		View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		View indicator = a.findViewById(R.id.indicator);
		int[] at = new int[2];
		indicator.getLocationInWindow(at);
		int y = at[1] + indicator.getHeight() / 2;
		int bg = b.getPixel(0, y);
		java.util.List<Integer> dots = new java.util.ArrayList<>();
		for (int x = 0; x < b.getWidth(); x++) {
			int start = x;
			while (x < b.getWidth() && differs(b.getPixel(x, y), bg)) x++;
			if (x > start) dots.add(b.getPixel((start + x) / 2, y));
		}
		return dots.stream().mapToInt(Integer::intValue).toArray();
	}

	static ImageView imageIn(View v) {
		if (v instanceof ImageView) return (ImageView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView found = imageIn(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	static boolean differs(int c, int bg) {
		return Math.abs(((c >> 16) & 0xff) - ((bg >> 16) & 0xff)) + Math.abs(((c >> 8) & 0xff) - ((bg >> 8) & 0xff)) + Math.abs((c & 0xff) - (bg & 0xff)) > 60;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void eachIntroPageHasADotTheCurrentOneMarkedAndThePrivacyAndDataPagesShowTheirPictures() throws Exception {
		ShadowOCEngine.reset();
		EngineBinding.connect();
		FirstInstallScreenActivity a = Robolectric.buildActivity(FirstInstallScreenActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		for (int page = 0; page < 4; page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			int[] dots = indicatorDots(a);
			assertEquals(4, dots.length);
			int other = dots[(page + 1) % 4];
			for (int i = 0; i < 4; i++) {
				if (i == page) assertNotEquals(other, dots[i]);
				else assertEquals(other, dots[i]);
			}
		}
		// the two pages without content of their own show a picture each, told apart by colour
		int[] colours = new int[2];
		Class<?>[] pages = {PrivacyIntroFragment.class, DataIntroFragment.class};
		for (int p = 0; p < 2; p++) {
			pager.setCurrentItem(p + 1, false);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment f = null;
			for (Fragment g : a.getSupportFragmentManager().getFragments()) if (pages[p].isInstance(g)) f = g;
			ImageView picture = imageIn(f.getView());
			assertNotNull(picture.getDrawable());
			assertTrue(picture.getWidth() > 100 && picture.getHeight() > 100);
			Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
			picture.draw(new Canvas(b));
			colours[p] = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			assertEquals(0xff, colours[p] >>> 24);
		}
		assertNotEquals(colours[0], colours[1]);
	}
}
