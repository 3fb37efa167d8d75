/*
 * Lets list code ask which section, such as an initial letter, an item falls under.
 */
package com.elnetec.f;

/**
 * Names the section (for example an initial letter) that a list item belongs to.
 */
public interface SectionIndexer<T> {
    String getSectionName(T item);
}
