package com.levelaccess.bdd.continuum;

/**
 * Stand-in for Level Access Continuum's AccessibilityConcern: one violation found by the
 * stand-in engine (stubs/javascript/AccessEngine.pro.js), with only the members the library reads.
 */
public class AccessibilityConcern {
	private final String strPath;
	private final int nEngineTestId;
	private final String strAttribute;
	private final String strElement;
	private final FixType objFixType;

	public AccessibilityConcern(String strPath, int nEngineTestId, String strAttribute, String strElement, FixType objFixType) {
		this.strPath = strPath;
		this.nEngineTestId = nEngineTestId;
		this.strAttribute = strAttribute;
		this.strElement = strElement;
		this.objFixType = objFixType;
	}

	// CSS selector of the element, null for a concern about the whole page
	public String getPath() {
		return strPath;
	}

	public int getEngineTestId() {
		return nEngineTestId;
	}

	// The reason of the violation
	public String getAttribute() {
		return strAttribute;
	}

	// The markup of the element
	public String getElement() {
		return strElement;
	}

	public FixType getFixType() {
		return objFixType;
	}

	public String toString() {
		return "[" + nEngineTestId + "] " + strAttribute + (strPath == null ? " (page)" : " at " + strPath);
	}

	public static class FixType {
		private final String strHelperText;
		private final boolean bDomSpec;

		public FixType(String strHelperText, boolean bDomSpec) {
			this.strHelperText = strHelperText;
			this.bDomSpec = bDomSpec;
		}

		public String getHelperText() {
			return strHelperText;
		}

		// True for a concern about the whole page
		public boolean getDomSpec() {
			return bDomSpec;
		}
	}
}
