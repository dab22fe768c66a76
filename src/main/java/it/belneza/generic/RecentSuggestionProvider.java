/*
 * Registers the suggestion provider under AUTHORITY in DATABASE_MODE_QUERIES, so the platform's
 * SearchRecentSuggestionsProvider stores each query the user submits and offers the earlier ones
 * back as suggestions.
 */
package it.belneza.generic;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches of the map and the station lists, offered as suggestions. Its authority is
 * package_name + ".RecentSuggestionProvider", as the searches name it.
 */
public class RecentSuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "it.belneza.gpl.RecentSuggestionProvider";

	public RecentSuggestionProvider() {
		setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
	}
}
