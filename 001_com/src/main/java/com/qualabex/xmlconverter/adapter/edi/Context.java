/*
 * Enumerates processing contexts such as setup, the start and end of interchanges, groups and
 * messages, stream end and a virtual message end. Each constant overrides toString with a
 * two-character code: lowercase letters for boundaries, a star and digit for the rest.
 */
package com.qualabex.xmlconverter.adapter.edi;

/**
 * <p>
 * Processing contexts, each with a short code as its string form.</p>
 */
public enum Context {

	/**
	 * Since toString returns the short code, use name() or valueOf with the identifier, not the
	 * code, to get or look up a constant.
	 */
	SETUP {
			@Override
			public String toString() {
				return "*1";
			}
		},
	START_INTERCHANGE {
			@Override
			public String toString() {
				return "is";
			}
		},
	START_GROUP {
			@Override
			public String toString() {
				return "gs";
			}
		},
	START_MESSAGE {
			@Override
			public String toString() {
				return "ms";
			}
		},
	END_MESSAGE {
			@Override
			public String toString() {
				return "me";
			}
		},
	END_GROUP {
			@Override
			public String toString() {
				return "ge";
			}
		},
	END_INTERCHANGE {
			@Override
			public String toString() {
				return "ie";
			}
		},
	NONE {
			@Override
			public String toString() {
				return "*0";
			}
		},
	END_STREAM {
			@Override
			public String toString() {
				return "*2";
			}
		},
	VIRTUAL_END_MESSAGE {
			@Override
			public String toString() {
				return "*3";
			}
		},
}
