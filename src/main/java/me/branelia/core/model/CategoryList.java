/*
 * Holds the topic categories from the list_res key; each Category keeps an id and a name.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The topic categories.
 */
public class CategoryList implements Serializable {
	private ArrayList<Category> list_res;

	public static class Category implements Serializable {
		private String _id;
		private String name;
	}
}
