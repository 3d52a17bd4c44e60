package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.views.DataIntroFragment;
import com.pelvitec.vpnui.views.PrivacyIntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class FirstInstallScreenActivityTest {
	@Test
	public void agreeingToTermsOnLastIntroPageSetsUpAndOpensHome() throws Exception {
		Application app = EngineBinding.fresh();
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

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void thePrivacyAndDataIntroPagesShowTheirPictures() throws Exception {
		EngineBinding.fresh();
		FirstInstallScreenActivity a = Robolectric.buildActivity(FirstInstallScreenActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		Class<?>[] pages = {PrivacyIntroFragment.class, DataIntroFragment.class};
		int shown = 0;
		for (int p = 0; p < 2; p++) {
			pager.setCurrentItem(p + 1, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				if (!pages[p].isInstance(f)) continue;
				ImageView picture = (ImageView) ((ViewGroup) ((ViewGroup) f.getView()).getChildAt(0)).getChildAt(0); // under the fragment's wrapper
				assertNotNull(picture.getDrawable());
				assertTrue(picture.getHeight() > 100);
				shown++;
			}
		}
		assertEquals(2, shown);
	}

	@Test
	public void batteryPageIconsFollowTheirPackagesWhenARowIsReused() throws Exception {
		Application app = EngineBinding.fresh();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		String[] pkgs = {"com.facebook.katana", "com.skype.raider"}; // the first two battery rules
		for (int n = 0; n < 2; n++) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkgs[n];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkgs[n];
			pm.installPackage(info);
			pm.setApplicationIcon(pkgs[n], new ColorDrawable(n == 0 ? Color.BLUE : Color.RED));
		}
		FirstInstallScreenActivity a = Robolectric.buildActivity(FirstInstallScreenActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.icons);
		View row = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		assertEquals(Color.RED, ((ColorDrawable) ((ImageView) row.findViewById(R.id.bad_image)).getDrawable()).getColor());
	}
}
