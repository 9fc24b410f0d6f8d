/*
 * An HTML fragment that creates a help manager on attach. It renders a template by parsing its
 * "main" block and returning that block's output.
 */
package com.talnora.android.followme;

import android.app.Activity;

import com.talnora.android.followme.Template.Template;

public class FMTemplateFragment extends HTMLViewFragment {
  protected String fragmentTag;
  protected boolean useActionBar = true;
  protected boolean inSidebar;
  protected HelpManager helpManager;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    helpManager = new HelpManager(activity);
  }

  protected String finishParsingTemplate(Template t) {
    // Parsing main last pulls in the text of every sub-block parsed before it.
    t.parse("main");
    return t.out();
  }

  protected void popLastFragment() {
    getParentFragmentManager().popBackStack();
  }
}
