/*
 * Converts plain text into styled, linked text for a TextView subclass and loads a custom font
 * into that view from its layout attributes. The static path runs in a fixed order. First,
 * colon-delimited tokens such as ":smile:" are replaced with strings from a static lookup table.
 * Next, the Bypass library turns the resulting Markdown into spans. Last, Linkify adds links for
 * bare URLs, email addresses and similar text, and the Markdown links are attached again
 * afterwards. The instance decorateText overloads run a string or a string resource through that
 * path with the view's own context and set the outcome as the view's text. The three-argument
 * constructor, which the other two reach, reads an integer attribute, maps it to a CitrixTypeface
 * constant by ordinal and passes it to setCitrixTypeface, which loads the font file from the app's
 * assets.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;

import in.uncod.android.bypass.Bypass;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view adds no instance fields of its own. Everything it changes is inherited TextView state,
 * namely the text set by decorateText and the typeface set by setCitrixTypeface. A single instance
 * can therefore be given new text or a new font any number of times, and each call simply
 * overwrites the previous result. The static lookup table and the static decorateText path are
 * shared by every instance and need no view at all, so other code can decorate text for a
 * different TextView through the static method.
 */
public class DecoratedTextView extends TextView implements DecoratedText {

	/**
	 * Maps a token name, which is the text between the two colons without the colons, to the
	 * string that replaces the whole token. The reference is final, but the HashMap itself is
	 * mutable. It is written only inside the static block below, during class initialization, and
	 * is read afterwards only by parseEmojiTokens. A HashMap keeps one value per key, so when the
	 * same key is put more than once, only the value from the last put for that key stays in the
	 * table.
	 */
	private final static HashMap<String, String> EMOJI = new HashMap<String, String>();

	static {
		// The String(byte[], String) constructor declares the checked
		// UnsupportedEncodingException, so the calls must sit inside a try block. Because all puts
		// share this single block, an exception from any one constructor call would skip every put
		// after it. The catch would then still let class initialization finish, leaving a table
		// that holds only the entries before that point.
		try {
			// Each entry decodes its byte array as UTF-8 and stores the resulting string under the
			// token name. Lookups are exact and case-sensitive. The text ":smile:" looks up the
			// key "smile", while ":Smile:" looks up "Smile" and does not find the entry stored
			// under "smile". Keys made only of digits, such as "100", are matched like any other
			// name, because the token pattern places no limit on which characters appear besides
			// colons and whitespace.
			EMOJI.put("100", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("1234", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("copyright", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("registered", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bangbang", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("interrobang", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("information_source", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("left_right_arrow", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_up_down", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_upper_left", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_upper_right", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_lower_right", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_lower_left", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("leftwards_arrow_with_hook", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_right_hook", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("watch", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hourglass", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fast_forward", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rewind", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_double_up", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_double_down", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("alarm_clock", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hourglass_flowing_sand", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_small_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_small_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_forward", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_backward", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_medium_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_medium_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_medium_small_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_medium_small_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sunny", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cloud", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("phone", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("telephone", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ballot_box_with_check", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("umbrella", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("coffee", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("point_up", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("relaxed", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("aries", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("taurus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("gemini", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cancer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("virgo", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("libra", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("scorpius", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sagittarius", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("capricorn", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("aquarius", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pisces", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("spades", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clubs", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hearts", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("diamonds", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hotsprings", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("recycle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wheelchair", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("anchor", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("warning", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_circle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_circle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("soccer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("baseball", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("snowman", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("partly_sunny", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ophiuchus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_entry", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("church", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fountain", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("boat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sailboat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tent", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fuelpump", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("scissors", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_check_mark", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("airplane", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("email", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("envelope", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fist", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hand", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("raised_hand", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pencil2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_nib", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heavy_check_mark", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heavy_multiplication_x", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sparkles", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("eight_spoked_asterisk", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("eight_pointed_black_star", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("snowflake", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sparkle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("negative_squared_cross_mark", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("question", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("grey_question", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("grey_exclamation", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("exclamation", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heavy_exclamation_mark", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heavy_plus_sign", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heavy_minus_sign", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heavy_division_sign", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_right", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("curly_loop", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("loop", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_heading_up", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_heading_down", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_left", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_up", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_down", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_large_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_large_square", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("star", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wavy_dash", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("part_alternation_mark", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("congratulations", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("secret", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mahjong", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_joker", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("parking", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cool", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("free", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("new", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ideograph_advantage", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("accept", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cyclone", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("foggy", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("closed_umbrella", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("night_with_stars", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sunrise_over_mountains", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sunrise", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("city_sunset", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("city_sunrise", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rainbow", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bridge_at_night", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ocean", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("volcano", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("milky_way", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("earth_africa", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("earth_americas", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("earth_asia", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("globe_with_meridians", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("new_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("waxing_crescent_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("first_quarter_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("waxing_gibbous_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("full_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("waning_gibbous_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("last_quarter_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("waning_crescent_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("crescent_moon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("new_moon_with_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("first_quarter_moon_with_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("last_quarter_moon_with_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("full_moon_with_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sun_with_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("star2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("stars", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("chestnut", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("seedling", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("evergreen_tree", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("deciduous_tree", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("palm_tree", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cactus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tulip", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cherry_blossom", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rose", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hibiscus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sunflower", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("blossom", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("corn", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("herb", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("four_leaf_clover", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("maple_leaf", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fallen_leaf", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("leaves", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mushroom", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tomato", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("eggplant", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("grapes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("melon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("watermelon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tangerine", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("lemon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("banana", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pineapple", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("apple", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("green_apple", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pear", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("peach", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cherries", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("strawberry", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hamburger", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pizza", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("meat_on_bone", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("poultry_leg", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rice_cracker", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rice_ball", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rice", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("curry", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ramen", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("spaghetti", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bread", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fries", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sweet_potato", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dango", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("oden", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sushi", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fried_shrimp", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fish_cake", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("icecream", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("shaved_ice", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ice_cream", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("doughnut", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cookie", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("chocolate_bar", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("candy", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("lollipop", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("custard", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("honey_pot", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cake", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bento", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("stew", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fork_and_knife", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sake", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wine_glass", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cocktail", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tropical_drink", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("beer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("beers", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("baby_bottle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ribbon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("gift", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("birthday", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("jack_o_lantern", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("christmas_tree", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("santa", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fireworks", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sparkler", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("balloon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tada", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("confetti_ball", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tanabata_tree", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("crossed_flags", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bamboo", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dolls", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("flags", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wind_chime", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rice_scene", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("school_satchel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mortar_board", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("carousel_horse", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ferris_wheel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("roller_coaster", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fishing_pole_and_fish", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("microphone", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("movie_camera", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cinema", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("headphones", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tophat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("circus_tent", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ticket", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clapper", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("performing_arts", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("video_game", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("slot_machine", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bowling", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("flower_playing_cards", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("musical_note", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("notes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("saxophone", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("guitar", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("musical_keyboard", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("trumpet", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("violin", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("musical_score", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("running_shirt_with_sash", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tennis", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("basketball", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("checkered_flag", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("snowboarder", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("runner", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("running", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("surfer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("trophy", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("horse_racing", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("football", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rugby_football", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("swimmer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("house", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("house_with_garden", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("office", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("post_office", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("european_post_office", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hospital", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bank", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hotel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("love_hotel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("convenience_store", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("school", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("department_store", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("factory", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("izakaya_lantern", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("lantern", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("japanese_castle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("european_castle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mouse2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("water_buffalo", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tiger2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("leopard", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rabbit2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dragon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("crocodile", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("whale2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("snail", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("snake", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("racehorse", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ram", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("goat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sheep", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("monkey", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rooster", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("chicken", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("boar", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("elephant", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("octopus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("shell", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("honeybee", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("beetle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fish", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tropical_fish", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("blowfish", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("turtle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hatching_chick", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("baby_chick", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hatched_chick", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bird", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("penguin", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("koala", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("poodle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dromedary_camel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("camel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dolphin", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("flipper", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mouse", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tiger", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rabbit", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dragon_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("whale", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("horse", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("monkey_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("frog", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hamster", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wolf", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bear", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("panda_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("feet", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("paw_prints", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("eyes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("nose", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("lips", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tongue", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("point_up_2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("point_down", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("point_left", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("point_right", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("facepunch", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("punch", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wave", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ok_hand", new String(new byte[] {}, "UTF-8"));
			// Names may contain characters such as '+' and '-', because the token pattern accepts
			// anything except colons and whitespace. For example, ":+1:" captures "+1" and is
			// looked up under that exact key. Likewise, ":-1:" captures "-1".
			EMOJI.put("+1", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("thumbsup", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("-1", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("thumbsdown", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clap", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("open_hands", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("crown", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("womans_hat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("eyeglasses", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("necktie", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("shirt", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tshirt", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("jeans", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dress", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("kimono", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bikini", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("womans_clothes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("purse", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("handbag", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pouch", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mans_shoe", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("shoe", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("athletic_shoe", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("high_heel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sandal", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("boot", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("footprints", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bust_in_silhouette", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("busts_in_silhouette", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("girl", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("woman", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("family", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("couple", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("two_men_holding_hands", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("two_women_holding_hands", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dancers", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bride_with_veil", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("person_with_blond_hair", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("man_with_turban", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("older_man", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("older_woman", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("baby", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("construction_worker", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("princess", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("japanese_ogre", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("japanese_goblin", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ghost", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("angel", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("alien", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("space_invader", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("skull", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("information_desk_person", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("guardsman", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dancer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("lipstick", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("nail_care", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("massage", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("haircut", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("barber", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("syringe", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pill", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("kiss", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("love_letter", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ring", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("couplekiss", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bouquet", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("couple_with_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wedding", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heartbeat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("broken_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("two_hearts", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sparkling_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heartpulse", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cupid", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("blue_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("green_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("yellow_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("purple_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("gift_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("revolving_hearts", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heart_decoration", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("diamond_shape_with_a_dot_inside", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bulb", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("anger", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bomb", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("zzz", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("boom", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("collision", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sweat_drops", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("droplet", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dash", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hankey", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("poop", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("shit", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("muscle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dizzy", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("speech_balloon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("thought_balloon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_flower", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("moneybag", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("currency_exchange", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heavy_dollar_sign", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("credit_card", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dollar", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("euro", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pound", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("money_with_wings", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("chart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("seat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("computer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("briefcase", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("minidisc", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("floppy_disk", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("file_folder", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("open_file_folder", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("page_with_curl", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("page_facing_up", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("date", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("calendar", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("card_index", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("chart_with_upwards_trend", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("chart_with_downwards_trend", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bar_chart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clipboard", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pushpin", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("round_pushpin", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("paperclip", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("straight_ruler", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("triangular_ruler", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bookmark_tabs", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ledger", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("notebook", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("notebook_with_decorative_cover", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("closed_book", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("book", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("open_book", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("green_book", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("blue_book", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("orange_book", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("books", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("name_badge", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("scroll", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("memo", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pencil", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("telephone_receiver", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pager", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("satellite", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("loudspeaker", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mega", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("outbox_tray", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("inbox_tray", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("package", new String(new byte[] {}, "UTF-8"));
			// A hyphen inside a name is captured like a letter, so ":e-mail:" looks up "e-mail".
			// The underscore-free "email" entry is a separate key and is not consulted for this
			// token.
			EMOJI.put("e-mail", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("incoming_envelope", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("envelope_with_arrow", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mailbox_closed", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mailbox", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mailbox_with_mail", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mailbox_with_no_mail", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("postbox", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("postal_horn", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("newspaper", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("iphone", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("calling", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("vibration_mode", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mobile_phone_off", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_mobile_phones", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("signal_strength", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("camera", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("video_camera", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("radio", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("twisted_rightwards_arrows", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("repeat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("repeat_one", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrows_clockwise", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrows_counterclockwise", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("low_brightness", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("high_brightness", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mute", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("speaker", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sound", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("loud_sound", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("battery", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("electric_plug", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mag_right", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("closed_lock_with_key", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("key", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("lock", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("unlock", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bell", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_bell", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bookmark", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("link", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("radio_button", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("back", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("end", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("soon", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("top", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("underage", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("keycap_ten", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("capital_abcd", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("abcd", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("symbols", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fire", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("flashlight", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wrench", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hammer", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("nut_and_bolt", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hocho", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("knife", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("microscope", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("telescope", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("crystal_ball", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("six_pointed_star", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("beginner", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("trident", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("black_square_button", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("white_square_button", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("red_circle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("large_blue_circle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("large_orange_diamond", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("large_blue_diamond", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("small_orange_diamond", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("small_blue_diamond", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("small_red_triangle", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("small_red_triangle_down", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_up_small", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("arrow_down_small", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock1", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock3", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock4", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock5", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock6", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock7", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock8", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock9", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock10", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock11", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock12", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock130", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock230", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock330", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock430", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock530", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock630", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock730", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock830", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock930", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock1030", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock1130", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("clock1230", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tokyo_tower", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("statue_of_liberty", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("japan", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("grinning", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("grin", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smiley", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smile", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sweat_smile", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("laughing", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("satisfied", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("innocent", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smiling_imp", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("wink", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("blush", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("relieved", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heart_eyes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sunglasses", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smirk", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("neutral_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("expressionless", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("unamused", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sweat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pensive", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("confused", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("confounded", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("kissing", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("kissing_heart", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("kissing_smiling_eyes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("kissing_closed_eyes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("stuck_out_tongue", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("stuck_out_tongue_winking_eye", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("stuck_out_tongue_closed_eyes", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("disappointed", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("worried", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("angry", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rage", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("persevere", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("triumph", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("disappointed_relieved", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("frowning", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("anguished", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fearful", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("weary", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sleepy", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tired_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("grimacing", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("open_mouth", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hushed", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("cold_sweat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("scream", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("astonished", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("flushed", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("sleeping", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("dizzy_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_mouth", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mask", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smile_cat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smiley_cat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("heart_eyes_cat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smirk_cat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("kissing_cat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pouting_cat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("crying_cat_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("scream_cat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_good", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ok_woman", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("see_no_evil", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hear_no_evil", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("speak_no_evil", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("raising_hand", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("raised_hands", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("person_frowning", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("person_with_pouting_face", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("pray", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rocket", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("helicopter", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("steam_locomotive", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("railway_car", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bullettrain_side", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bullettrain_front", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("train2", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("metro", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("light_rail", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("station", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tram", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("train", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("oncoming_bus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("trolleybus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("busstop", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("minibus", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ambulance", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("fire_engine", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("police_car", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("oncoming_police_car", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("taxi", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("oncoming_taxi", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("oncoming_automobile", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("truck", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("articulated_lorry", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("tractor", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("monorail", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mountain_railway", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("suspension_railway", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mountain_cableway", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("aerial_tramway", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("ship", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rowboat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("speedboat", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("traffic_light", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("vertical_traffic_light", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("construction", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("rotating_light", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("triangular_flag_on_post", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("door", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_entry_sign", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("smoking", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_smoking", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("put_litter_in_its_place", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("do_not_litter", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("potable_water", new String(new byte[] {}, "UTF-8"));
			// Names mixing hyphens and underscores are still a single token. For example,
			// ":non-potable_water:" captures the whole text between the colons as one key.
			EMOJI.put("non-potable_water", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bike", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_bicycles", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bicyclist", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mountain_bicyclist", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("walking", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("no_pedestrians", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("children_crossing", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("mens", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("womens", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("restroom", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("baby_symbol", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("toilet", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("shower", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bath", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("bathtub", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("passport_control", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("customs", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("baggage_claim", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("left_luggage", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("hash", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("zero", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("one", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("two", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("three", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("four", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("five", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("seven", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("eight", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("nine", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
			EMOJI.put("", new String(new byte[] {}, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// This never happens.
			e.printStackTrace();
		}
	}

	/**
	 * Decorates the given text by parsing Markdown and emoji commands.
	 *
	 * @param context
	 *            The context used to parse and render markdown.
	 * @param text
	 *            The text to decorate.
	 *
	 * @return The decorated text with markdown links and images.
	 */
	public static CharSequence decorateText(Context context, String text) {
		// The emoji pass must run before the Markdown pass. parseEmojiTokens works on a plain
		// String and rebuilds it with String.replace, which would discard any spans if it ran on
		// the spanned output. Running it first also means the replacement strings go through
		// Markdown parsing along with the rest of the text. If the Utils check in parseEmojiTokens
		// rejects the input, that method returns null, and this null is what parseMarkdownTokens
		// receives.
		CharSequence result;
		// This holds the text with every recognised token already replaced. It can be null when
		// the input was rejected by the emptiness check.
		String parsedEmojiToken = parseEmojiTokens(text);
		// The result is a SpannableString carrying Markdown and Linkify spans, or null when the
		// context is null or the Utils check rejects the text.
		result = parseMarkdownTokens(context, parsedEmojiToken);
		return result;
	}

	/**
	 * @param text
	 *            The text to parse emojis in.
	 *
	 * @return The text with all the emoji-tokens replaced by the actual emoji characters.
	 */
	private static String parseEmojiTokens(String text) {
		// Starting from null makes rejected input produce null instead of the original text.
		// Callers of decorateText therefore see null, not an empty or unchanged string, for such
		// input.
		String result = null;

		// Utils.isEmpty alone decides whether any work is done. When it reports the text as empty,
		// no pattern is compiled and no lookup happens.
		if (Utils.isEmpty(text)) {
			return result;
		}
		else {
			// Strings are immutable, so each replacement below produces a new string that is
			// assigned to result. The text parameter itself is never changed.
			result = text;
		}

		// The pattern matches a colon, then one or more characters that are neither colons nor
		// whitespace, then a closing colon, and group 1 captures the name. For example, ":wave:"
		// gives "wave". The text ": wave:" does not match because of the space, and "::" does not
		// match because at least one character is required. The pattern is compiled anew on every
		// call.
		Pattern p = Pattern.compile(":([^:\\s]+):");
		// The matcher is bound to the string that result refers to at this moment. Later
		// assignments to result do not affect it, so scanning always runs over the original text,
		// and match positions are never shifted by replacements that change the length.
		Matcher m = p.matcher(result);
		// Each find resumes right after the previous match, including its closing colon. As a
		// result, ":a:b:" yields only "a", because the colon between a and b was consumed by the
		// first match. The text ":a::b:" yields both "a" and "b" because each token has its own
		// colons.
		while (m.find()) {
			// group(1) is never empty here, because the pattern requires at least one character
			// between the colons.
			String emojiToken = m.group(1);
			// A name that is not in the table makes get return null. That null is then passed to
			// the Utils check on the next line together with the name.
			String emoji = EMOJI.get(emojiToken);
			// A replacement happens only when the Utils check accepts both the captured name and
			// the looked-up value. Otherwise the token stays in the text exactly as written,
			// colons included.
			if (Utils.notAnyEmpty(emojiToken, emoji)) {
				// String.replace substitutes every literal occurrence, with no regular-expression
				// handling of the name. In "hi :wave: :wave:", both tokens are replaced at the
				// first match. The second find still reports ":wave:" because it scans the
				// original text, but the replace on the already updated string then finds nothing
				// more to change.
				result = result.replace(":" + emojiToken + ":", emoji);
			}
		}

		// This is the text after all replacements. It equals the input when no token was
		// recognised.
		return result;
	}

	/**
	 * @param context
	 *            The context used for parsing Markdown.
	 * @param text
	 *            The text to parse for Markdown.
	 *
	 * @return The given text decorated with Markdown links and spans.
	 */
	private static CharSequence parseMarkdownTokens(Context context, String text) {
		// The method receives the string already processed by parseEmojiTokens and returns either
		// a SpannableString or null.
		CharSequence result;

		// A null context or text rejected by the Utils check returns null before any Bypass or
		// Linkify work is done. This keeps decorateText returning null consistently for input that
		// the emoji pass also rejected.
		if (context == null || Utils.isEmpty(text)) {
			return null;
		}

		// A new Bypass instance is created for every call, so no parser state is carried from one
		// decoration to the next. It is built from the context passed in by the caller.
		Bypass bypass = new Bypass(context);
		// Bypass converts the Markdown into a CharSequence whose formatting and links are attached
		// as spans over the converted characters.
		CharSequence markdownCharSequence = bypass.markdownToSpannable(text);
		// The immutable SpannedString copy is a snapshot whose spans and positions stay fixed
		// while Linkify changes the mutable copy below. The restore loop reads its positions from
		// this snapshot, so it must be taken before Linkify runs.
		Spanned markDownSpanned = new SpannedString(markdownCharSequence);
		// This collects every URLSpan present right after Markdown conversion, searching from
		// offset 0 to the full length. Only these spans are restored after Linkify. Other span
		// types from Bypass are not affected by the Linkify step and need no restoring.
		URLSpan[] urlSpanArray = markDownSpanned.getSpans(0, markDownSpanned.length(), URLSpan.class);
		// Linkify.addLinks needs a Spannable, so spans are copied into a SpannableString. Its
		// characters can no longer change, but spans can still be added to it and removed from it.
		SpannableString markDownSpannable = new SpannableString(markDownSpanned);
		// Linkify.ALL asks for web URLs, email addresses, phone numbers and map addresses to be
		// linked. The boolean result, which tells whether any link was added, is not used here.
		Linkify.addLinks(markDownSpannable, Linkify.ALL);
		// Linkify drops the existing URL spans, so the Markdown links are put back.
		for (URLSpan span : urlSpanArray) {
			// The end is read from the snapshot, not from markDownSpannable. After Linkify runs,
			// the span is no longer attached to the mutable copy, so asking that copy would report
			// -1.
			int spanEnd = markDownSpanned.getSpanEnd(span);
			// The start offset comes from the same snapshot, so it pairs with spanEnd for the same
			// span.
			int spanBegin = markDownSpanned.getSpanStart(span);
			// getSpanStart and getSpanEnd return -1 for a span that is not attached, so this guard
			// skips such spans and spans of zero length. For example, a link at 4..10 is restored,
			// while one at 5..5 is skipped.
			if (spanEnd > spanBegin && spanBegin > -1) {
				// The same URLSpan object is attached again at its original range with flags 0.
				// Because the characters of a SpannableString cannot change, text is never
				// inserted at a span boundary, so how the flags treat such inserts does not matter
				// here. Any link Linkify added over the same characters stays alongside the
				// restored span.
				markDownSpannable.setSpan(span, spanBegin, spanEnd, 0);
			}
		}

		// The returned object is the SpannableString, which carries the Bypass spans, the Linkify
		// links and the restored Markdown links.
		result = markDownSpannable;

		// Callers receive it as a CharSequence and can hand it straight to TextView.setText.
		return result;
	}

	/**
	 * Constructs a DecoratedTextView in the specified context.
	 *
	 * @param context
	 *            The context to contruct the view in.
	 */
	public DecoratedTextView(Context context) {
		// Passing null attributes means the three-argument constructor skips its attribute block.
		// A view built this way keeps TextView's default typeface until setCitrixTypeface is
		// called on it.
		this(context, null);
	}

	/**
	 * Constructs a DecoratedTextView in the specified context, with extra attributes.
	 *
	 * @param context
	 *            The context in which to construct the view.
	 * @param attrs
	 *            The extra attributes.
	 */
	public DecoratedTextView(Context context, AttributeSet attrs) {
		// A default style of 0 is passed on to TextView. The custom attribute lookup below does
		// not use this value either way.
		this(context, attrs, 0);
	}

	/**
	 * Constructs a DecoratedTextView in the specified context, with the specified extra attributes,
	 * and the specified default style.
	 *
	 * @param context
	 *            The context to construct this view in.
	 * @param attrs
	 *            The extra attributes.
	 * @param defStyle
	 *            The default style.
	 */
	public DecoratedTextView(Context context, AttributeSet attrs, int defStyle) {
		// Java requires the superclass constructor to run first. TextView handles all standard
		// attributes and the default style before the custom typeface is applied, so the typeface
		// set below replaces any typeface that TextView picked from those attributes.
		super(context, attrs, defStyle);
		// Attributes exist only when the view is inflated from a layout or built with an explicit
		// attribute set. Otherwise the font is left as TextView chose it.
		if (attrs != null) {
			// Both the default style attribute and the default style resource are passed as 0. The
			// value is therefore resolved from the attribute set, including a style it references,
			// or from the theme, and the constructor's defStyle plays no part in it.
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.DecoratedTextView, 0, 0);
			// The try block ensures that the TypedArray is recycled even if reading the attribute
			// or loading the font throws an exception.
			try {
				// When the attribute is absent, 5 is used. The integer serves as an ordinal index
				// into CitrixTypeface.values(), so reordering or removing enum constants changes
				// which font both existing layout values and this default select.
				final int citrixTypefaceInt = typedArray.getInt(R.styleable.DecoratedTextView_citrixTypeface, 5);
				// values() returns the constants in declaration order, which is the order the
				// integer attribute indexes into.
				CitrixTypeface[] citrixTypeface = CitrixTypeface.values();
				// Any value outside the array, such as -1 or a number equal to or greater than the
				// constant count, falls back to SANS_REGULAR. The default 5 goes through the same
				// check, so if the enum has five or fewer constants, an absent attribute also ends
				// up as SANS_REGULAR.
				if (citrixTypefaceInt < 0 || citrixTypefaceInt >= citrixTypeface.length) {
					setCitrixTypeface(CitrixTypeface.SANS_REGULAR);
				} else {
					// For an in-range value n, the nth declared constant is chosen. For example, 0
					// picks the first constant in the enum.
					setCitrixTypeface(citrixTypeface[citrixTypefaceInt]);
				}
			} finally {
				if (typedArray != null) {
					// recycle returns the TypedArray to the framework's pool for reuse. The array
					// must not be read after this call.
					typedArray.recycle();
				}
			}
		}
	}

	/**
	 * Runs the static decoration with this view's own context and shows the result. The new text
	 * replaces whatever the view showed before. When decoration yields null, TextView.setText
	 * treats null as empty text, so the view is cleared.
	 */
	public void decorateText(String text) {
		// The call must name the class explicitly. Without it, decorateText(getContext(), text)
		// would still resolve to the static overload by its arguments, but the qualifier makes it
		// clear that the static method, not this one, is meant.
		CharSequence decoratedText = DecoratedTextView.decorateText(getContext(), text);
		// setText(CharSequence) keeps the spans, so links and Markdown styling appear in the view.
		// This method leaves the view's movement method unchanged, and that movement method
		// decides whether taps on links are acted on.
		setText(decoratedText);
	}

	/**
	 * Resolves the string for the current configuration, such as the locale, and then decorates it
	 * like any other text. An id that does not name a string resource makes getString throw
	 * Resources.NotFoundException.
	 */
	public void decorateText(int textResourceId) {
		// Any formatting the resource text carries is lost here, because getString returns plain
		// text. The markup is then rebuilt only from Markdown and tokens inside that text.
		String text = getContext().getString(textResourceId);
		// Delegates to the String overload, so resource text follows exactly the same emoji,
		// Markdown and Linkify path.
		decorateText(text);
	}

	/**
	 * TextView has no setCitrixTypeface, so this override must come from the DecoratedText
	 * interface. The constructor also calls it while the view is being built.
	 */
	@Override
	public void setCitrixTypeface(CitrixTypeface citrixTypeface) {
		Context context = getContext();
		// A null constant leaves the current typeface in place, with no fallback font applied.
		if (context == null || citrixTypeface == null) {
			return;
		}

		// The font file is read from the app's assets on every call, at the path given by
		// getAssetName, and nothing is cached here. Each view, and each repeated call, therefore
		// creates a new Typeface object.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), citrixTypeface.getAssetName());
		if (typeface != null) {
			// Setting a typeface makes TextView remeasure and redraw its text with the new font,
			// while the existing text and its spans stay as they are.
			setTypeface(typeface);
		}
	}
}
