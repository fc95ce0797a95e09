/*
 * Static helpers that wrap repeated call sequences: many run Kotlin's Intrinsics null checks on a
 * view or its result, which throw IllegalStateException naming the given expression string, and
 * then read or change that view; others build strings with StringBuilder, set up Glide requests
 * and Retrofit, or fill a Bundle or map. The class has no fields, so calls share no state. The
 * Retrofit helpers link by type: createRetrofitBuilder yields a builder,
 * setClientAndCreateConverterFactory gives it an OkHttp client and returns a Moshi factory, and
 * createService adds that factory to a list before building and creating the service.
 */
package c.c.a.a;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;

import com.valnenor.android.activity.ChannelActivity;
import com.valnenor.android.network.ASNetwork;
import com.valnenor.android.network.model.User;

import app.shared.AppState;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class Utils {
    /**
     * Each value comes before its key in the argument list. The ints are boxed to Integer. If two
     * keys are equal, the later put overwrites, so fourthKey wins over firstKey.
     */
    public static void putIndexedEntries(int firstValue, HashMap entries, String firstKey, int secondValue, String secondKey, int thirdValue, String thirdKey, int fourthValue, String fourthKey) {
        entries.put(firstKey, firstValue);
        entries.put(secondKey, secondValue);
        entries.put(thirdKey, thirdValue);
        entries.put(fourthKey, fourthValue);
    }

    /**
     * The string is resolved through the parent view's own Context, so it comes from that
     * Context's resources rather than from the TextView's.
     */
    public static void setTextFromResource(View parentView, String expression, int resourceId, TextView textView) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, expression);
        textView.setText(parentView.getContext().getString(resourceId));
    }

    /**
     * Both the parent and the child found by childId are null-checked, so an id missing under
     * parentView fails with childExpression in the message instead of a NullPointerException.
     */
    public static void setChildVisibility(View parentView, String expression, int childId, String childExpression, int visibility) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, expression);
        View child = parentView.findViewById(childId);
        Intrinsics.checkExpressionValueIsNotNull(child, childExpression);
        child.setVisibility(visibility);
    }

    /**
     * The caret goes to start + text.length(); start 3 with "ab" gives 5. setSelection throws
     * IndexOutOfBoundsException when that is past the end of the text.
     */
    public static void placeCursorAfter(String text, int start, EditText editText) {
        editText.setSelection(start + text.length());
    }

    /**
     * number is appended in decimal with no separator: prefix "count=" and 3 log "count=3" under
     * tag.
     */
    public static void logWarningConcat(String prefix, int number, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(number);
        Log.w(tag, sb.toString());
    }

    public static void logWarningWithTag(String first, String second, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        Log.w(tag, sb.toString());
    }


    /**
     * Checks the view first and then its Context, each against its own expression, so the message
     * shows which of the two was null.
     */
    public static Context getContextOf(View parentView, String expression, String resultExpression) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, expression);
        Context context = parentView.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, resultExpression);
        return context;
    }

    /**
     * Intrinsics.areEqual compares with equals, not by reference, and accepts a null userId, which
     * matches only a null id.
     */
    public static boolean isSameId(AppState.Companion appState, Long userId) {
        return Intrinsics.areEqual(userId, appState.getUser().getId());
    }

    /**
     * firstKey and secondKey are the keys and firstValue and secondValue their values. If firstKey equals secondKey, secondValue replaces firstValue.
     */
    public static Bundle createBundle(String firstKey, String firstValue, String secondKey, String secondValue) {
        Bundle bundle = new Bundle();
        bundle.putString(firstKey, firstValue);
        bundle.putString(secondKey, secondValue);
        return bundle;
    }

    /**
     * Only the intermediate child is null-checked; the grandchild lookup result is returned
     * unchecked.
     */
    public static View findNestedView(View parentView, String expression, int childId, String childExpression, int grandchildId) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, expression);
        View child = parentView.findViewById(childId);
        Intrinsics.checkExpressionValueIsNotNull(child, childExpression);
        return child.findViewById(grandchildId);
    }

    /**
     * With attach true and a non-null parent, LayoutInflater returns parent itself rather than the
     * inflated layout's root.
     */
    public static View inflateView(ViewGroup parentView, int resId, ViewGroup parent, boolean attach, String resultExpression) {
        View view = LayoutInflater.from(parentView.getContext()).inflate(resId, parent, attach);
        Intrinsics.checkExpressionValueIsNotNull(view, resultExpression);
        return view;
    }

    /**
     * The visibility change and the cached lookup are independent; the returned view is the one
     * for resourceId, not imageView.
     */
    public static View showImageAndFindView(ImageView imageView, String expression, int visibility, ChannelActivity channelActivity, int resourceId) {
        Intrinsics.checkExpressionValueIsNotNull(imageView, expression);
        imageView.setVisibility(visibility);
        return channelActivity._$_findCachedViewById(resourceId);
    }

    /**
     * Glide.with on the view's Context binds the request to that Context, and asDrawable makes it
     * load a Drawable.
     */
    public static RequestBuilder getGlideDrawableRequest(View parentView, String expression) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, expression);
        return Glide.with(parentView.getContext()).asDrawable();
    }

    /**
     * required chooses transform, which applies the transformation as mandatory, over
     * optionalTransform, which skips resource types it cannot transform.
     */
    public static RequestBuilder applyOptions(MultiTransformation transformation, boolean required, RequestBuilder request) {
        return request.apply(required ? new RequestOptions().transform(transformation) : new RequestOptions().optionalTransform(transformation));
    }

    public static RequestManager getGlideManager(View parentView, String expression) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, expression);
        return Glide.with(parentView.getContext());
    }

    /**
     * colorId is resolved with the view Context's theme, while resources is taken from the caller
     * and may belong to another Context.
     */
    public static int getThemeColor(View parentView, String expression, String resultExpression, Resources resources, int colorId) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, expression);
        Context context = parentView.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, resultExpression);
        return resources.getColor(colorId, context.getTheme());
    }

    /**
     * factories is changed in place before builder.build() runs, so the converter factory is already in
     * the list when the Retrofit is built.
     */
    public static Object createService(List factories, MoshiConverterFactory converterFactory, Retrofit.Builder builder, Class service) {
        factories.add(converterFactory);
        Retrofit retrofit = builder.build();
        return retrofit.create(service);
    }

    /**
     * capacity only sets the builder's initial capacity and never appears in the result.
     */
    public static String concat4(int capacity, String first, String second, String third) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }

    public static StringBuilder charBuilder(char c) {
        StringBuilder sb = new StringBuilder();
        sb.append(c);
        return sb;
    }

    /**
     * Appending type uses its toString, and a null type appends "null".
     */
    public static String concatType(String base, Type type) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(type);
        return sb.toString();
    }

    public static String concatInt(String base, int val) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(val);
        return sb.toString();
    }

    /**
     * base, then val in decimal, then item: "id=", 42L and ";" give "id=42;".
     */
    public static String concatLongAndString(String base, long val, String item) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(val);
        sb.append(item);
        return sb.toString();
    }

    public static String concatLong(String base, long val) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(val);
        return sb.toString();
    }

    /**
     * Appending uri uses its toString, so the full URI string follows base; a null uri appends
     * "null".
     */
    public static String concatUri(String base, Uri uri) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(uri);
        return sb.toString();
    }

    public static String concatFragment(String base, Fragment fragment, String item) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(fragment);
        sb.append(item);
        return sb.toString();
    }

    public static StringBuilder stringBuilder(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        return sb;
    }

    /**
     * String.valueOf turns a null s into "null", so null counts as four characters: null and 2
     * give 6.
     */
    public static int lengthPlus(String s, int val) {
        return String.valueOf(s).length() + val;
    }

    /**
     * Retrofit's baseUrl throws IllegalArgumentException for a string it cannot parse as an HTTP
     * URL, so a bad URL fails here, before any client is set.
     */
    public static Retrofit.Builder createRetrofitBuilder(String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        return builder;
    }

    /**
     * Setting the client changes builder in place; the returned Moshi factory is not yet
     * registered with the builder.
     */
    public static MoshiConverterFactory setClientAndCreateConverterFactory(ASNetwork.Companion network, Retrofit.Builder builder) {
        builder.client(network.getOkHttpClient());
        return MoshiConverterFactory.create();
    }


    public static String readNextName(JsonReader reader) throws IOException {
        // Android's JsonReader.nextName throws IllegalStateException when the next token is not a
        // property name.
        String name = reader.nextName();
        name.hashCode();
        return name;
    }

    /**
     * capacity is only the initial capacity. tag is the log tag and is not part of the message.
     */
    public static void logWarning(int capacity, String first, String second, String third, String tag) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(first);
        sb.append(second);
        sb.append(third);
        Log.w(tag, sb.toString());
    }

    /**
     * element is added to list boxed. The int sum wraps on overflow: Integer.MAX_VALUE + 1 gives
     * Integer.MIN_VALUE.
     */
    public static int addAndSum(int element, ArrayList list, int base, int addend) {
        list.add(element);
        return base + addend;
    }

    public static String concat3(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    /**
     * Appends the current user's token to the caller's builder in place and returns its whole
     * contents, including anything already in sb.
     */
    public static String appendToken(AppState.Companion state, StringBuilder sb) {
        sb.append(state.getUser().getToken());
        return sb.toString();
    }

    /**
     * sb is changed in place, and the result holds its earlier text followed by the user's id.
     */
    public static String appendUserId(User user, StringBuilder sb) {
        sb.append(user.getId());
        return sb.toString();
    }

    public static String appendUserName(User user, StringBuilder sb) {
        sb.append(user.getName());
        return sb.toString();
    }

    public static String concat2(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Returns the builder rather than a String so callers can keep appending: "n=", 3 and ";"
     * leave "n=3;" in it.
     */
    public static StringBuilder builderWithIntAndString(String a, int b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb;
    }

    /**
     * Parts go in argument order: "w=", 3, " h=", 4 and "" give "w=3 h=4".
     */
    public static StringBuilder builderWithTwoInts(String a, int b, String c, int d, String e) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        sb.append(e);
        return sb;
    }

    /**
     * Computes (a - b) * c + d: a 10, b 4, c 0.5, d 1 give (6 * 0.5) + 1 = 4.
     */
    public static float lerp(float a, float b, float c, float d) {
        return ((a - b) * c) + d;
    }

    /**
     * The given builder is changed in place; i goes in decimal, then tag.
     */
    public static String appendIntAndString(StringBuilder sb, int i, String tag) {
        sb.append(i);
        sb.append(tag);
        return sb.toString();
    }

    /**
     * getSimpleName appears twice around tag0: String.class with " and " and "." gives "String and
     * String."; an anonymous class has an empty simple name.
     */
    public static String appendSimpleNames(Class clazz, StringBuilder sb, String tag0, String tag1) {
        sb.append(clazz.getSimpleName());
        sb.append(tag0);
        sb.append(clazz.getSimpleName());
        sb.append(tag1);
        return sb.toString();
    }

    public static StringBuilder builderOf(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        return sb;
    }

    /**
     * capacity is only the initial capacity; the four strings are appended in order.
     */
    public static StringBuilder buildStringBuilder(int capacity, String first, String second, String third, String fourth) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
        return sb;
    }

    /**
     * Appends to the caller's builder in place, so repeated calls keep adding to the same text.
     */
    public static String appendStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Appending a Class uses its toString, which adds "class " or "interface ": "t=" and
     * String.class give "t=class java.lang.String".
     */
    public static String concatClass(String base, Class clazz) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(clazz);
        return sb.toString();
    }

    /**
     * Only the EditText is null-checked; the returned String is immutable, so later edits to the
     * field do not change it.
     */
    public static String getTextString(EditText editText, String expression) {
        Intrinsics.checkExpressionValueIsNotNull(editText, expression);
        return editText.getText().toString();
    }

    /**
     * Both the field and its text are null-checked, each under its own expression, before the
     * length is read.
     */
    public static int getTextLength(EditText editText, String expression, String resultExpression) {
        Intrinsics.checkExpressionValueIsNotNull(editText, expression);
        CharSequence text = editText.getText();
        Intrinsics.checkExpressionValueIsNotNull(text, resultExpression);
        return text.length();
    }

    /**
     * Calendar.getInstance returns a new Calendar set to the current time in the default time
     * zone, so callers may change it without affecting other calls.
     */
    public static Calendar getCalendar(String resultExpression) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Intrinsics.checkExpressionValueIsNotNull(calendar, resultExpression);
        return calendar;
    }
}
