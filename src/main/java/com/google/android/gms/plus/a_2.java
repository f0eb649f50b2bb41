/*
 * Click handler for a PlusOneButton. On each click it takes the Intent stored as the tag of the
 * button's zz and hands it to the callback given at construction. When that callback is null it
 * hands it instead to its own b, which starts the intent for a result using the button's zB as the
 * request code.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class a_2 implements View.OnClickListener, b
{
    final PlusOneButton zE;
    private final b zD;
    
    public a_2(final PlusOneButton button, final b callback) {
        super();
        this.zE = button;
        this.zD = callback;
    }
    
    @Override
	public final void b(final Intent intent) {
        final Context context = this.zE.getContext();
        // Only an Activity context can start an intent for a result. With any other context, or
        // with a null intent, nothing happens.
        if (context instanceof Activity && intent != null) {
            ((Activity)context).startActivityForResult(intent, this.zE.zB);
        }
    }
    
    @Override
	public final void onClick(final View view) {
        final Intent intent = (Intent)this.zE.zz.getTag();
        if (this.zD != null) {
            this.zD.b(intent);
        }
        else {
            this.b(intent);
        }
    }
}
