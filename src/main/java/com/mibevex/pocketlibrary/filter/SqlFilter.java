package com.mibevex.pocketlibrary.filter;

import java.util.List;

/*
 * Representation of an SQL WHERE clause and its arguments
 */
public class SqlFilter {
  /**
   * Empty string means no WHERE condition; callers check isEmpty before adding it.
   */
  public String clause;
  /**
   * One entry per '?' in the clause, in the same order.
   */
  public List<String> args;

  /**
   * The list is kept by reference, so later changes to it change this filter.
   */
  public SqlFilter(String _clause, List<String> _args) {
    this.clause = _clause;
    this.args = _args;
  }
}
