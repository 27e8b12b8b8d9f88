/*
 * Pairs a display label with a BookCategory; BookDatabase uses the category to pick its SQL
 * filter.
 */
package com.mibevex.pocketlibrary.filter;

/*
 * A labelled top-level book category
 */
public class CategoryFilter {
  public String label;
  public BookCategory category;

  public CategoryFilter(String _label, BookCategory _category) {
    this.label = _label;
    this.category = _category;
  }
}
