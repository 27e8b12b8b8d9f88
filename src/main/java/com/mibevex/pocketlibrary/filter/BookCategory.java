package com.mibevex.pocketlibrary.filter;

/*
 * Enumeration of top-level categories visible to a user of the app
 */
public enum BookCategory {

  /**
   * Each constant needs an entry in BookDatabase.filters, or searches on it fail.
   */
  ALL_BOOKS,
  FAVORITES,
  READ_BOOKS,
  UNREAD_BOOKS,
  LENT_OUT
}
