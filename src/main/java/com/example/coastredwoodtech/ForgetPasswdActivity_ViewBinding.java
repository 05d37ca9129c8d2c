/*
 * Connects ForgetPasswdActivity's five annotated view fields to the views with matching ids,
 * through the Unbinder interface. The constructors look up each id under a root view and cast it
 * to the field's type. The one-argument form uses the activity window's decor view as that root.
 * unbind() later sets the same five fields back to null and can run only once.
 */
package com.example.coastredwoodtech;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ForgetPasswdActivity_ViewBinding implements Unbinder {
  private ForgetPasswdActivity target;

  @UiThread
  public ForgetPasswdActivity_ViewBinding(ForgetPasswdActivity target) {
    // Searches from the decor view, so any id anywhere in the activity's layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ForgetPasswdActivity_ViewBinding(ForgetPasswdActivity target, View source) {
    this.target = target;

    // A missing view or a wrong type makes the lookup throw, and the quoted field name identifies
    // the failing binding in that error.
    target._mobileText = Utils.findRequiredViewAsType(source, R.id.input_mobile, "field '_mobileText'", AppCompatEditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_passwordText'", AppCompatEditText.class);
    target._reEnterPasswordText = Utils.findRequiredViewAsType(source, R.id.input_reEnterPassword, "field '_reEnterPasswordText'", AppCompatEditText.class);
    target._changePasswdButton = Utils.findRequiredViewAsType(source, R.id.btn_change_pwd, "field '_changePasswdButton'", CardView.class);
    target._loginLink = Utils.findRequiredViewAsType(source, R.id.link_login, "field '_loginLink'", AppCompatTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ForgetPasswdActivity target = this.target;
    // A second unbind() fails because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the views, so none of them stays
    // reachable through it after unbinding.
    target._mobileText = null;
    target._passwordText = null;
    target._reEnterPasswordText = null;
    target._changePasswdButton = null;
    target._loginLink = null;
  }
}
