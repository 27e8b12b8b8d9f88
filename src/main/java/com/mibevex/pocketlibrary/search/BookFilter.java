/*
 * Holds the book-list filter choices: an author, a language, three boolean flags and a borrower,
 * each starting at a default that means no restriction. reset() puts every field back to those
 * defaults, countActiveFilters() counts how many fields differ from them, and equals() compares
 * all six fields, so two filters with the same choices match.
 */
package com.mibevex.pocketlibrary.search;

import java.io.Serializable;

public class BookFilter implements Serializable {
    public String author = "All Authors";
    public String language = "All Languages";
    public boolean read, unread, favorite;
    public String lentTo = "--";

    public BookFilter() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if ((obj instanceof BookFilter) == false) {
            return false;
        }

        BookFilter filter = (BookFilter)obj;
        if (! this.author.equals(filter.author) || ! this.language.equals(filter.language) ||
                this.read != filter.read || this.unread != filter.unread ||
                this.favorite != filter.favorite ||
                ! this.lentTo.equals(filter.lentTo)) {

            return false;
        }

        return true;
    }

    public void reset() {
        this.author = "All Authors";
        this.language = "All Languages";
        this.read = false;
        this.unread = false;
        this.favorite = false;
        this.lentTo = "--";
    }

    /**
     * Adds one for each field that differs from its default. For example, author "X" with only
     * unread set gives 2, and a freshly reset filter gives 0.
     */
    public int countActiveFilters() {
        int count = 0;
        if (! this.author.equals("All Authors")) {
            count++;
        }

        if (! this.language.equals("All Languages")) {
            count++;
        }

        if (read) {
            count++;
        }

        if (unread) {
            count++;
        }

        if (favorite) {
            count++;
        }

        if (! this.lentTo.equals("--")) {
            count++;
        }

        return count;
    }
}
