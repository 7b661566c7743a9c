package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under its obfuscated name c, which support 28
 * does not have. Its builder c.a, with the one-letter members the screens call, builds platform
 * alert dialogs through android.app.AlertDialog.Builder.
 */
public class c {

  /** The dialog builder; every member but b() returns the builder. */
  public static class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
      builder = new AlertDialog.Builder(context);
    }

    /** Lets the dialog be cancelled, as the cancel listener set after it expects. */
    public a a() {
      builder.setCancelable(true);
      return this;
    }

    public a a(View view) {
      builder.setView(view);
      return this;
    }

    /** The positive button, labelled OK. */
    public a a(DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(android.R.string.ok, listener);
      return this;
    }

    /** The negative button, labelled Cancel. */
    public a b(DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(android.R.string.cancel, listener);
      return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
      builder.setOnCancelListener(listener);
      return this;
    }

    /** The message. */
    public a b(String message) {
      builder.setMessage(message);
      return this;
    }

    /** Creates the dialog. */
    public AlertDialog b() {
      return builder.create();
    }
  }
}
