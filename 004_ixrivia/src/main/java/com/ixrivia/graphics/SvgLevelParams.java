/*
 * Holds two switches, set from two level numbers and changeable later through the setters.
 */
package com.ixrivia.graphics;

public class SvgLevelParams {

	private boolean useSvg = false;
	private boolean useBarcodes = false;
	
	public SvgLevelParams(int bcocaLevel, int gocaLevel) throws RuntimeException    {
		
		// Any positive level turns its flag on; zero or a negative level leaves it false.
		if (bcocaLevel > 0)
			useBarcodes = true;
		
		if (gocaLevel > 0)
			useSvg = true;
	}
	
	public boolean isUseBarcodes() {
		return useBarcodes;
	}

	public void setUseBarcodes(boolean useBarcodes) {
		this.useBarcodes = useBarcodes;
	}

	public boolean isUseSvg() {
		return useSvg;
	}

	public void setUseSvg(boolean useSvg) {
		this.useSvg = useSvg;
	}
	

}
