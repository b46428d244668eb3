/*
 * Turns a line containing IRC formatting control characters into styled text: code 2 toggles bold,
 * 22 inverse and 31 underline, 15 resets everything, and every other character is copied
 * unchanged. Each style change closes the spans open so far and starts new zero-length spans at
 * the end of the text. Underline is shown as a foreground colour, not an underline span, and bold
 * both uses a bold typeface and brightens the colour. The same builder is cleared and returned on
 * every call, so a returned Spannable changes when newSpannable runs again.
 */
package com.melrodex.irc;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class TextStyler extends Spannable.Factory {
	private ForegroundColorSpan		spanColorFG		= null;
	private BackgroundColorSpan		spanColorBG		= null;
	private StyleSpan spanTypeFace					= null;
	private int currentFG, currentBG;
	private final int defaultFG = 0xffcccccc;
	private final int defaultBG = 0xff000000;
	private int boldValue;
	private int underColor;
	private boolean inverse, bold, underline;
	private int swap;
	SpannableStringBuilder str;

	public TextStyler() {
		str = new SpannableStringBuilder();
	}
	
	@Override
	public Spannable newSpannable(CharSequence source) {
		currentFG = defaultFG;
		currentBG = defaultBG;
		// Bold adds this value to each RGB channel, and underline switches the foreground to
		// underColor.
		boldValue = 0x00333333;
		underColor =0xff00bbbb;
		inverse = false;
		bold = false;
		underline = false;
		
		startSpans();
		str.clear();
		int len = source.length();
		for(int i = 0; i < len; i++) {
			switch(source.charAt(i)) {
			// Bold
			case 2:
				if(bold)
					bold = false;
				else
					bold = true;
				adjustSpans();
				break;
			// Inverse
			case 22:
				if(inverse)
					inverse = false;
				else
					inverse = true;
				adjustSpans();
				break;
			// Underline
			case 31:
				if(underline) {
					underline = false;
					currentFG = defaultFG;
				} else {
					underline = true;
					currentFG = underColor;
				}
				adjustSpans();
				break;
			// Reset all
			case 15:
				inverse = false;
				bold = false;
				underline = false;
				currentFG = defaultFG;
				currentBG = defaultBG;
				adjustSpans();
				break;
			default:
				str.append(source.charAt(i));
				break;
			}
		}
		stopSpans();
		return str;
	}
	
	private void stopSpans() {
		// New spans start with zero length at the end of the text. This stretches each still-empty
		// span to the current end, closing it before the style changes; one that no text followed
		// is dropped.
		for(Object s : str.getSpans(0, str.length(), Object.class))
			if(str.getSpanStart(s) == str.length())
				str.removeSpan(s);
			else if(str.getSpanStart(s) == str.getSpanEnd(s))
				str.setSpan(s, str.getSpanStart(s), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	private void startSpans() {
		int calcFG, calcBG;
		if(bold) {
			// Brightening applies only while the sum stays within int range: for 0xffcccccc the
			// limit is exactly met and the result is 0xffffffff, while 0xffdddddd is left
			// unchanged.
			calcFG = (currentFG <= (-1)-boldValue) ?
					currentFG + boldValue :
						currentFG;
		} else {
			calcFG = currentFG;
		}
		calcBG = currentBG;
		
		// The swap happens after bold is applied, so bold inverse text gets the brightened colour
		// as its background.
		if(inverse) {
			swap = calcBG;
			calcBG = calcFG;
			calcFG = swap;
		}
		
		// Spans are added only for values that differ from the defaults, so unstyled text carries
		// no colour spans.
		if(calcFG != defaultFG) {
			spanColorFG = new ForegroundColorSpan(calcFG);
			str.setSpan(spanColorFG, str.length(), str.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if(calcBG != defaultBG) {
			spanColorBG = new BackgroundColorSpan(calcBG);
			str.setSpan(spanColorBG, str.length(), str.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if(bold) {
			spanTypeFace = new StyleSpan(Typeface.BOLD);
			str.setSpan(spanTypeFace, str.length(), str.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}
	
	private void adjustSpans() {
		stopSpans();
		startSpans();
	}
}
