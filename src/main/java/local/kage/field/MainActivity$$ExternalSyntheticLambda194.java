/*
 * Holds a MainActivity, an AlertDialog, a MaterialCropView, a String array, an int array and a
 * Bitmap, and when the dialog is shown passes all six, plus the shown DialogInterface, to a single
 * static MainActivity method.
 */
package local.kage.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda194 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ MaterialCropView f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ int[] f$4;
    public final /* synthetic */ Bitmap f$5;

    /**
     * Each argument goes into the field at the same position by reference, so the arrays and
     * bitmap are shared with the caller and any later changes to them are seen when onShow fires.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda194(MainActivity mainActivity, AlertDialog alertDialog, MaterialCropView materialCropView, String[] strings, int[] ints, Bitmap bitmap) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = materialCropView;
        this.f$3 = strings;
        this.f$4 = ints;
        this.f$5 = bitmap;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The DialogInterface supplied by the framework is passed last, after the six stored
        // values and in the same order.
        MainActivity.$r8$lambda$THxMd4UIvygamxEJFv4HHD3t_sM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialogInterface);
    }
}
