/*
 * Shows the text as a short toast on the given context.
 */
package com.ixvitro.bqpublic.util;

import android.content.Context;
import android.widget.Toast;

public class AndroidUtil {

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
