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
     * keys are equal, the later put overwrites, so key3 wins over key0.
     */
    public static void putIndexedEntries(int value0, HashMap entries, String key0, int value1, String key1, int value2, String key2, int value3, String key3) {
        entries.put(key0, value0);
        entries.put(key1, value1);
        entries.put(key2, value2);
        entries.put(key3, value3);
    }

    public static void setTextFromResource(View parentView, String activityTag, int resourceId, TextView textView) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, activityTag);
        textView.setText(parentView.getContext().getString(resourceId));
    }

    public static void setChildVisibility(View parentView, String activityTag, int childId, String childTag, int visibility) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, activityTag);
        View views = parentView.findViewById(childId);
        Intrinsics.checkExpressionValueIsNotNull(views, childTag);
        views.setVisibility(visibility);
    }

    /**
     * The caret goes to pos + s.length(); pos 3 with "ab" gives 5. setSelection throws
     * IndexOutOfBoundsException when that is past the end of the text.
     */
    public static void setCursorToEnd(String s, int pos, EditText et) {
        et.setSelection(pos + s.length());
    }

    public static void logWarningConcat(String suffix, int pos, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(suffix);
        sb.append(pos);
        Log.w(tag, sb.toString());
    }

    public static void logWarningWithTag(String s0, String s1, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(s0);
        sb.append(s1);
        Log.w(tag, sb.toString());
    }


    public static Context getContextOf(View parentView, String activityTag, String lastTag) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, activityTag);
        Context instance = parentView.getContext();
        Intrinsics.checkExpressionValueIsNotNull(instance, lastTag);
        return instance;
    }

    public static boolean isSameId(AppState.Companion channel, Long userId) {
        return Intrinsics.areEqual(userId, channel.getUser().getId());
    }

    /**
     * s0 and s2 are the keys and s1 and s3 their values. If s0 equals s2, s3 replaces s1.
     */
    public static Bundle createBundle(String s0, String s1, String s2, String s3) {
        Bundle bundle = new Bundle();
        bundle.putString(s0, s1);
        bundle.putString(s2, s3);
        return bundle;
    }

    public static View findNestedView(View parentView, String activityTag, int childId, String childTag, int grandId) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, activityTag);
        View views = parentView.findViewById(childId);
        Intrinsics.checkExpressionValueIsNotNull(views, childTag);
        return views.findViewById(grandId);
    }

    /**
     * parentView supplies only the Context. When attach is true and parent is not null,
     * LayoutInflater returns parent rather than the inflated view.
     */
    public static View inflateView(ViewGroup parentView, int resId, ViewGroup parent, boolean attach, String lastTag) {
        View views = LayoutInflater.from(parentView.getContext()).inflate(resId, parent, attach);
        Intrinsics.checkExpressionValueIsNotNull(views, lastTag);
        return views;
    }

    public static View showImageAndFindView(ImageView imageView, String activityTag, int visibility, ChannelActivity channelActivity, int resourceId) {
        Intrinsics.checkExpressionValueIsNotNull(imageView, activityTag);
        imageView.setVisibility(visibility);
        return channelActivity._$_findCachedViewById(resourceId);
    }

    public static RequestBuilder getGlideBitmapRequest(View parentView, String activityTag) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, activityTag);
        return Glide.with(parentView.getContext()).asDrawable();
    }

    public static RequestBuilder applyOptions(MultiTransformation option, boolean value, RequestBuilder request) {
        return request.apply(value ? new RequestOptions().transform(option) : new RequestOptions().optionalTransform(option));
    }

    public static RequestManager getGlideManager(View parentView, String activityTag) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, activityTag);
        return Glide.with(parentView.getContext());
    }

    /**
     * Resources.getColor(int, Theme) needs API 23 or later. The theme comes from the view's
     * context, while the resources are passed in separately.
     */
    public static int getThemeColor(View parentView, String activityTag, String lastTag, Resources resources, int resType) {
        Intrinsics.checkExpressionValueIsNotNull(parentView, activityTag);
        Context instance = parentView.getContext();
        Intrinsics.checkExpressionValueIsNotNull(instance, lastTag);
        return resources.getColor(resType, instance.getTheme());
    }

    /**
     * factories is changed in place before builder.b() runs, so the adapter factory is already in
     * the list when the client is built.
     */
    public static Object createService(List factories, MoshiConverterFactory adapterFactory, Retrofit.Builder builder, Class service) {
        factories.add(adapterFactory);
        Retrofit client = builder.build();
        return client.create(service);
    }

    /**
     * i only sets the builder's initial capacity and never appears in the result.
     */
    public static String concat4(int i, String s0, String s1, String s2) {
        StringBuilder sb = new StringBuilder(i);
        sb.append(s0);
        sb.append(s1);
        sb.append(s2);
        return sb.toString();
    }

    public static StringBuilder charBuilder(char c) {
        StringBuilder sb = new StringBuilder();
        sb.append(c);
        return sb;
    }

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
     * String.valueOf turns null into "null", so lengthPlus(null, 2) returns 6, not 2.
     */
    public static int lengthPlus(String s, int val) {
        return String.valueOf(s).length() + val;
    }

    public static Retrofit.Builder createHttpClientBuilder(String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        return builder;
    }

    /**
     * Sets the client on the builder as a side effect. The returned factory comes from a static
     * call and does not depend on the builder.
     */
    public static MoshiConverterFactory buildRetrofit(ASNetwork.Companion companion, Retrofit.Builder builder) {
        builder.client(companion.getOkHttpClient());
        return MoshiConverterFactory.create();
    }


    public static String readNextName(JsonReader reader) throws IOException {
        String name = reader.nextName();
        name.hashCode();
        return name;
    }

    /**
     * i is only the initial capacity. s3 is the log tag and is not part of the message.
     */
    public static void logWarning(int i, String s0, String s1, String s2, String s3) {
        StringBuilder sb = new StringBuilder(i);
        sb.append(s0);
        sb.append(s1);
        sb.append(s2);
        Log.w(s3, sb.toString());
    }

    /**
     * value0 is added to list boxed. The int sum wraps on overflow: Integer.MAX_VALUE + 1 gives
     * Integer.MIN_VALUE.
     */
    public static int addAndSum(int value0, ArrayList list, int base, int value1) {
        list.add(value0);
        return base + value1;
    }

    public static String concat3(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static String appendToken(AppState.Companion state, StringBuilder sb) {
        sb.append(state.getUser().getToken());
        return sb.toString();
    }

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

    public static StringBuilder builderWithIntAndString(String a, int b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb;
    }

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
     * Computes (a - b) * c + d; a = 10, b = 4, c = 0.5, d = 1 gives 4.
     */
    public static float lerp(float a, float b, float c, float d) {
        return ((a - b) * c) + d;
    }

    public static String appendIntAndString(StringBuilder sb, int i, String tag) {
        sb.append(i);
        sb.append(tag);
        return sb.toString();
    }

    /**
     * Appends the simple name twice. An anonymous class has an empty simple name, which leaves
     * only the two tags.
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
     * i is only the initial capacity; the four strings are appended in order.
     */
    public static StringBuilder buildStringBuilder(int i, String s0, String s1, String s2, String s3) {
        StringBuilder sb = new StringBuilder(i);
        sb.append(s0);
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        return sb;
    }

    public static String appendStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Appends Class.toString(), which adds a "class " or "interface " prefix to the full name,
     * unlike appendSimpleNames.
     */
    public static String concatClass(String base, Class clazz) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(clazz);
        return sb.toString();
    }

    public static String getTextString(EditText et, String activityTag) {
        Intrinsics.checkExpressionValueIsNotNull(et, activityTag);
        return et.getText().toString();
    }

    public static int getTextLength(EditText et, String activityTag, String lastTag) {
        Intrinsics.checkExpressionValueIsNotNull(et, activityTag);
        CharSequence text = et.getText();
        Intrinsics.checkExpressionValueIsNotNull(text, lastTag);
        return text.length();
    }

    /**
     * Returns the current time in the device's default time zone. Every call gives a new instance.
     */
    public static Calendar getCalendar(String lastTag) {
        Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        Intrinsics.checkExpressionValueIsNotNull(instance, lastTag);
        return instance;
    }
}
