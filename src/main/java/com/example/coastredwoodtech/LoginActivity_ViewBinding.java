/*
 * Binds the six views of LoginActivity's layout to its fields by id and type, and clears those
 * fields again on unbind.
 */
package com.example.coastredwoodtech;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // The one-argument form uses the window's decor view as the root to search.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field when the id is absent from the
    // layout or the view has another type.
    target._emailText = Utils.findRequiredViewAsType(source, R.id.input_user, "field '_emailText'", AppCompatEditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_passwordText'", AppCompatEditText.class);
    target._loginButton = Utils.findRequiredViewAsType(source, R.id.btn_login, "field '_loginButton'", CardView.class);
    target._signupLink = Utils.findRequiredViewAsType(source, R.id.link_signup, "field '_signupLink'", AppCompatTextView.class);
    target._forgetLink = Utils.findRequiredViewAsType(source, R.id.link_forget_passwd, "field '_forgetLink'", AppCompatTextView.class);
    target._weixinLogin = Utils.findRequiredViewAsType(source, R.id.weixin_login, "field '_weixinLogin'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is set to null before the fields are cleared, so the binding no longer holds the
    // activity.
    this.target = null;

    target._emailText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._signupLink = null;
    target._forgetLink = null;
    target._weixinLogin = null;
  }
}
