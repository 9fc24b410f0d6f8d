package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import com.talnora.android.followme.Template.Template;

import org.junit.Test;

public class TemplateTest {
  @Test
  public void nestedBlocksCollectTheirParsesUntilTheParentTakesThem() {
    Template t = new Template("<!-- BEGIN: main -->[<!-- BEGIN: row --><!-- BEGIN: cell -->{A}<!-- END: cell -->{B};<!-- END: row -->]<!-- END: main -->");
    t.assign("A", "{B}");
    t.parse("main.row.cell");
    t.parse("main.row.cell");
    t.parse("main.row");
    t.assign("B", "b");
    t.parse("main.row");
    t.parse("main");
    t.parse("main");
    // Values are not read as template text; an unassigned variable and an unparsed block give "".
    assertEquals("[{B}{B};b;][]", t.out());
  }
}
