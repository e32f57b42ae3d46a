package com.quanonia.bc2;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Stand-in for the device's asset listing: the host lists whole paths under a folder
 * ("images/clock_font.png"), a device only the folder's own names ("images").
 */
@Implements(AssetManager.class)
public class ShadowDeviceAssetManager extends ShadowArscAssetManager14
{
	@Implementation
	protected static String[] nativeList(long aPtr, String aPath) throws IOException
	{
		String[] lList = ShadowArscAssetManager14.nativeList(aPtr, aPath);
		if (lList == null)
			return null;
		Set<String> lNames = new LinkedHashSet<String>();
		for (String lName : lList)
			lNames.add(lName.split("/")[0]);
		return lNames.toArray(new String[0]);
	}
}
