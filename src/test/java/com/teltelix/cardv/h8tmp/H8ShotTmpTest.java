package com.teltelix.cardv.h8tmp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.teltelix.cardv.activity.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w360dp-h640dp-xhdpi")
public class H8ShotTmpTest {
	private void shot(Class<? extends Activity> c, String n) throws Exception {
		Activity a = Robolectric.buildActivity(c).setup().get();
		if (a instanceof LoginActivity) a.findViewById(com.jalrovia.sportdv.R.id.agreeImageView).performClick();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/h8/" + n + ".png"));
	}
	@Test public void shots() throws Exception {
		shot(PersonalActivety.class, "personal"); shot(LoginActivity.class, "login"); shot(CheLiangXinXiActivity.class, "car");
		shot(SelectBrandActivity.class, "brand"); shot(RegisterCarDvActivity.class, "reg");
	}
}
