/*
 * Starts RegistratorService with an explicit intent that carries the receiver callback and a fixed
 * action; the phone and token extras are added together or not at all.
 */
package com.velsavan.bestdriver.v4.a;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pririvia.app.LoginCallback;
import com.pririvia.app.RegistratorService;

public class RegistrationStarter
{
	public static void start(final String phone, final String token, final LoginCallback receiver, final Context context)
	{
		final Intent regService = new Intent(context, RegistratorService.class);
		// If either value is empty, the service gets neither extra.
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(token))
		{
			regService.putExtra("phone", phone);
			regService.putExtra("code", token);
		}
		regService.putExtra("receiver", receiver);
		regService.setAction("com.S.app.R.perform_reg");
		context.startService(regService);
	}
}
