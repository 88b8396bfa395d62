/*
 * Holds a MainActivity, an AlertDialog, a MaterialCropView, a String array, an int array and a
 * Bitmap, and when the dialog is shown passes all six, plus the shown DialogInterface, to a single
 * static MainActivity method.
 */
package local.kage.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

public final class MaterialDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final MaterialCropView crop;
    public final String[] names;
    public final int[] rect;
    public final Bitmap photo;

    /**
     * Each argument goes into the field at the same position by reference, so the arrays and
     * bitmap are shared with the caller and any later changes to them are seen when onShow fires.
     */
    public MaterialDialogShowListener(MainActivity activity, AlertDialog dialog, MaterialCropView crop, String[] names, int[] rect, Bitmap photo) {
        this.activity = activity;
        this.dialog = dialog;
        this.crop = crop;
        this.names = names;
        this.rect = rect;
        this.photo = photo;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The DialogInterface supplied by the framework is passed last, after the six stored
        // values and in the same order.
        MainActivity.materialDialogShown(this.activity, this.dialog, this.crop, this.names, this.rect, this.photo, dialogInterface);
    }
}
