package com.mibevex.pocketlibrary.database;

/*
 * Representation of an ORDER BY clause in an SQL query
 */
public class SortOrder {

  /**
   * Inserted into ORDER BY without escaping, so it must be a valid column name.
   */
  private String column;
  private SortDirection direction;

  public SortOrder(String _column, SortDirection _direction) {
    this.column = _column;
    this.direction = _direction;
  }

  /*
   * Direction of ordering (ascending/descending respectively)
   */
  public enum SortDirection {
    ASC(), DESC();

    /**
     * Any unknown name, including null, falls back to ASC.
     */
    public static SortDirection fromName(String direction) {
      try {
        return SortDirection.valueOf(direction);
      }
      catch (Exception e) {
        return ASC;
      }
    }
  }

  public String getColumn() {
    return this.column;
  }

  public SortDirection getDirection() {
    return this.direction;
  }

  /*
   * Format the values as the body of an 'ORDER BY' clause
   */
  public String toOrderBy() {
    // Gives a case-insensitive sort. For example, BookTitle with ASC gives "BookTitle COLLATE
    // NOCASE ASC".
    return this.column + " COLLATE NOCASE " + this.direction;
  }

  /*
   * Get a label which can be used on a button or in a popup menu
   */
  public String getLabel() {
    String label = "";

    switch (direction) {
      case ASC:
        label += " (A-Z)";
        break;
      case DESC:
        label += " (Z-A)";
        break;
    }

    String columnName = "";

    switch (column) {
      case "BookTitle":
        columnName = "Title";
        break;
      case "Author1":
        columnName = "Author";
        break;
      case "_id":
        // the label for ordering by ID ignores the direction
        return "Most Recent";
      default:
        return "";
    }

    label = columnName + label;

    return label;
  }

  /**
   * hashCode is not overridden, so equal instances may hash differently in hash-based collections.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof SortOrder))
      return false;

    SortOrder sortOrder = (SortOrder) o;
    // Throws NullPointerException if the other instance has a null column.
    return sortOrder.column.equals(column)
        && sortOrder.direction == direction;
  }
}
