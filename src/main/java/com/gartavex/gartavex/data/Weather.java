/*
 * Reads current conditions from a response nested as data.currently and formats them as a rounded
 * temperature with its unit, followed by the summary. The constructor returns early, leaving every
 * field at its default, if the object, "data" or "currently" is absent; the unit comes from
 * LocaleUnits only when parsing gets that far.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.LocaleUnits;

import org.json.JSONObject;

public class Weather {
	private String summary;
	private double temperature;
	private String icon;
	private boolean isFahrenheit;

	public Weather(JSONObject json) {
		if (json == null)
			return;
		
		JSONObject dataJSON = json.optJSONObject("data");
		if (dataJSON == null)
			return;
		
		JSONObject currentlyJSON = dataJSON.optJSONObject("currently");
		if (currentlyJSON == null)
			return;

		summary = JSONUtils.getStringWithNull(currentlyJSON, "summary");
		if (summary == null)
			summary = "";
		
		// optDouble yields NaN when the temperature is missing or not numeric.
		temperature = currentlyJSON.optDouble("temperature");
		
		icon = JSONUtils.getStringWithNull(currentlyJSON, "icon");
		if (icon == null)
			icon = "";
		
		isFahrenheit = LocaleUnits.isFahrenheit();
	}

	public String getSummary() { return summary; }
	public double getTemperature() { return temperature; }
	public String getIcon() { return icon; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// fractional part to 0.5
		double tempd = Math.abs(temperature);
		boolean isNegative = (temperature < 0);
		if (isFahrenheit) {
			int temp = (int)(tempd + 0.5);
			// The non-zero check keeps a small negative such as -0.2, which rounds to 0, from
			// printing as "-0".
			if (temp != 0 && isNegative)
				sb.append("-");
			sb.append(temp).append("\u00b0F ");
		} else {
			// Celsius rounds to the nearest half degree by doubling, rounding and halving: -2.3
			// doubles to 4.6, rounds to 5, and 5 is odd, so the output is "-2.5°C".
			tempd *= 2;
			int temp = (int)(tempd + 0.5);
			boolean fraction = ((temp & 0x01) == 1);
			int tempi = temp / 2;
			if (temp != 0 && isNegative)
				sb.append("-");
			sb.append(tempi);
			if (fraction) sb.append(".5");
			sb.append("\u00b0C ");
		}
		
		sb.append(summary);
		
		return sb.toString();
	}	
}
