/*
 * Finds, by reflection, a field reachable from a given object whose bound value satisfies an
 * ObjectFieldChecker, searching depth-first through field values up to a depth limit. find first
 * replays a cached path of fields through resolveCached and re-checks it; if that fails it runs
 * searchFields, which builds the path in a shared FieldPath by adding each field before trying it
 * and removing it after a failed branch. Only successful paths are stored in the cache, keyed by
 * the object's class, the checker and getter classes, the prefixes and the depth. Results are
 * BoundField values that read and write the found field on the object holding it.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldFinder {
    private static FieldFinder instance;
    /**
     * Holds successful field paths per search key; find removes an entry as soon as its path no
     * longer leads to a field that passes the checker.
     */
    private Map<CacheKey, FieldPath> cache;

    public FieldFinder() {
        cache = new HashMap<CacheKey, FieldPath>();
    }

    /** The finder that the library shares, so that its searches share one cache. */
    public static synchronized FieldFinder getInstance() {
        if (instance == null) {
            instance = new FieldFinder();
        }
        return instance;
    }

    /**
     * Pairs a Field with the object holding it; any exception from reading gives null, and any
     * exception from writing is dropped without a trace.
     */
    final class BoundField<T> implements ObjectField<T> {

        private Field field;
        private Object target;

        BoundField(Field field, Object target) {
            this.field = field;
            this.target = target;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final T getValue() {
            T value = null;
            try {
                value = (T)field.get(target);
            } catch (Exception e) {
            }

            return value;
        }

        @Override
        public final void setValue(T value) {
            try {
                field.set(target, value);
            } catch (Exception e) {
            }
        }

        @Override
        public final Field getField() {
            return field;
        }
    }

    public final <T> ObjectField<T> bind(Field field, Object target) {
        return new BoundField<T>(field, target);
    }

    /**
     * The fields walked from the search root to the found field, in order; on success it holds
     * exactly that chain because searchFields removes each field again after a failed branch.
     */
    final class FieldPath {
        private List<Field> fields;

        final void addField(Field field) {
            fields.add(field);
        }

        final void removeField(Field field) {
            // Removes the last occurrence, since the same Field can appear twice on one path (for
            // example a field of a class whose value has that same class), and the one just added
            // is the last.
            fields.remove(fields.lastIndexOf(field));
        }

        final List<Field> getFields() {
            return fields;
        }


        private FieldPath() {
            fields = new ArrayList<Field>();
        }
    }

    /**
     * Two keys match when all five parts are equal; prefixes compare by list contents and order,
     * so separate lists with the same strings share an entry.
     */
    final class CacheKey {
        private Class targetClass;
        private Class<? extends ObjectFieldChecker> checkerClass;
        private Class<? extends FieldGetter> getterClass;
        private int depth;
        private List<String> prefixes;

        CacheKey(Class targetClass, Class<? extends ObjectFieldChecker> checkerClass,
                    Class<? extends FieldGetter> getterClass, List<String> prefixes, int depth) {
            this.targetClass = targetClass;
            this.checkerClass = checkerClass;
            this.getterClass = getterClass;
            this.prefixes = prefixes;
            this.depth = depth;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (depth != cacheKey.depth) return false;
            if (targetClass != null ? !targetClass.equals(cacheKey.targetClass) : cacheKey.targetClass != null)
                return false;
            if (checkerClass != null ? !checkerClass.equals(cacheKey.checkerClass) : cacheKey.checkerClass != null)
                return false;
            if (getterClass != null ? !getterClass.equals(cacheKey.getterClass) : cacheKey.getterClass != null)
                return false;
            return prefixes != null ? prefixes.equals(cacheKey.prefixes) : cacheKey.prefixes == null;

        }

        @Override
        public final int hashCode() {
            int result;
            result = (targetClass != null ? targetClass.hashCode() : 0);
            result = 31 * result + (checkerClass != null ? checkerClass.hashCode() : 0);
            result = 31 * result + (getterClass != null ? getterClass.hashCode() : 0);
            result = 31 * result + (prefixes != null ? prefixes.hashCode() : 0);
            // Combines the parts with the multiplier 31 in the same set of parts that equals
            // compares, with null counting as 0.
            result = 31 * result + depth;
            return result;
        }
    }

    public final <T> ObjectField<T> find(Object object, ObjectFieldChecker checker, FieldGetter getter, List<String> prefixes, int depth, boolean searchAllFields) {
        // object, checker and getter must be non-null. Keys use the checker's and getter's
        // classes, so instances of one class share an entry; the re-check below catches a path
        // that does not fit this checker.
        CacheKey cacheKey = new CacheKey(object.getClass(), checker.getClass(), getter.getClass(), prefixes, depth);
        FieldPath fieldPath = cache.get(cacheKey);
        ObjectField foundField = null;

        if (fieldPath != null) {
            foundField = resolveCached(object, fieldPath);

            // A null here also covers a path broken by a null intermediate value, since
            // resolveCached then fails and returns null.
            if (foundField == null || !checkField(checker, foundField)) {
                cache.remove(cacheKey);
            }
            else {
                return foundField;
            }
        }


        fieldPath = new FieldPath();
        // An identity-based set, so objects that are equal but distinct are still each visited
        // once.
        foundField = searchFields(object, checker, getter, prefixes, depth, 0, searchAllFields, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), fieldPath);

        // Failed searches are not cached, so each later call with that key searches again.
        if (foundField != null) {
            cache.put(cacheKey, fieldPath);
        }

        return foundField;

    }

    // Walks the cached field path from the object; the last field is bound to its holder.
    private static <T> ObjectField<T> resolveCached(Object object, FieldPath fieldPath) {
        try {
            Field field = null;
            Object parent = null;
            Object current = object;

            for (Field f : fieldPath.getFields()) {
                field = f;
                Object next;

                // A WeakReference field is stepped through to its referent, as searchFields does
                // when it descends through one.
                if (WeakReference.class.isAssignableFrom(f.getType())) {
                    next = ((WeakReference <?>)field.get(current)).get();
                } else {
                    next = f.get(current);
                }

                parent = current;
                current = next;
            }

            // The last field is bound to its holder, not to its value, so the result reads and
            // writes that field directly.
            return FieldFinder.getInstance().bind(field, parent);
        }
        catch (Exception e1) {
            // Any failure along the path, such as reading an instance field from a null value, is
            // logged and gives null.
            LogUtils.LogError(decode(new int[]{-1713423999, 1130611582, -590451357, -708876852, -1293551969,
                    1112557908, -1069649397, -1144482694, 483248735, -818720693}, 19).intern(),
                    decode(new int[]{1339785534, -1970432181, 549238057, -1464902157, 1834156148, -817928137,
                    1612738757, -422792388, -2013057870, -311564164, 623355654, -467964449, -971367552,
                    1220606953, 769589577, -390511656, -773067683, -2061717690}, 35).intern(), e1);
        }

        return null;
    }

    // Depth-first search through the fields of the target.
    private <T> ObjectField<T> searchFields(Object target, ObjectFieldChecker fieldChecker, FieldGetter fieldGetter, List<String> prefixes, int maxDepth, int currentDepth, boolean searchAllFields, Set<Object> searchedObjects, FieldPath path) {

        ObjectField foundField = null;

        // Stops at maxDepth, at null, or at an object already visited (the same object, not an equal
        // one). searchedObjects is shared by the whole search, so cycles in the object graph end
        // here, and with maxDepth 0 nothing is searched.
        if (currentDepth == maxDepth || target == null || searchedObjects.contains(target)) {
            return null;
        }

        // Other Activities are not searched.
        if (currentDepth > 0 && target instanceof Activity) {
            return null;
        }

        // Marked before its fields are read, so a field referring back to the object stops at the
        // check above.
        searchedObjects.add(target);

        try {

            for (Field field : fieldGetter.get(target)) {

                try {
                    // A SecurityException here ends the search of this whole object through the
                    // outer catch, not only of this field.
                    field.setAccessible(true);

                    // Added before the check, so a match returned below leaves the path ending
                    // with this field.
                    path.addField(field);

                    foundField = bind(field, target);

                    // Each field is checked before its value is searched, but the search is
                    // depth-first: a match inside the first field's value wins over a direct match
                    // in a later field.
                    if (checkField(fieldChecker, foundField)) {
                        return foundField;
                    }

                    // Weak references are followed only when searchAllFields is set.
                    if (field.get(target) instanceof WeakReference &&
                            ((WeakReference <?>)field.get(target)).get() != null &&
                            searchAllFields &&
                            shouldSearch(((WeakReference <?>)field.get(target)).get(), prefixes)) {
                        foundField = searchFields(((WeakReference <?>)field.get(target)).get(), fieldChecker, fieldGetter, prefixes,
                                maxDepth, currentDepth + 1, searchAllFields, searchedObjects, path);
                    }
                    else if (shouldSearch(field.get(target), prefixes)) {
                        foundField = searchFields(field.get(target), fieldChecker, fieldGetter, prefixes,
                                maxDepth, currentDepth + 1, searchAllFields, searchedObjects, path);
                    }
                    else {
                        foundField = null;
                    }

                    if (foundField != null) {
                        return foundField;
                    }

                    // Undoes the addField above so the next field starts from the same path.
                    path.removeField(field);

                } catch (IllegalAccessException e) {
                    // An IllegalAccessException is logged with its message, and the loop goes on
                    // with the next field.
                    LogUtils.LogError(decode(new int[]{-1713423999, 1130611582, -590451357, -708876852,
                            -1293551969, 1112557908, -1069649397, -1144482694, 483248735, -818720693}, 19).intern(),
                            decode(new int[]{1339785534, -1970432181, -813116687, 1476707010}, 7).intern()
                            + e.getLocalizedMessage());
                }
            }
        } catch (Throwable e) {
            // Errors from the getter or from the loop end the search of this object, are logged,
            // and give null.
            LogUtils.LogError(decode(new int[]{-1713423999, 1130611582, -590451357, -708876852, -1293551969,
                    1112557908, -1069649397, -1144482694, 483248735, -818720693}, 19).intern(),
                    decode(new int[]{1339785534, -1970432181, 549238057, -1464902157, 1834156148, -817928137,
                    1612738757, -422792388, -2013057870, -311564164, 623355654, -467964449, -483598050,
                    -1559747393}, 25).intern(), e);
        }

        return null;

    }

    /**
     * An exception thrown by the checker counts as no match.
     */
    private static boolean checkField(ObjectFieldChecker fieldChecker, ObjectField field) {

        boolean didCheckOut = false;

        try {
            didCheckOut = fieldChecker.check(field);
        }
        catch (Exception e) {
        }

        return didCheckOut;
    }

    /**
     * prefixes must be non-null. Example: with prefixes ["com.example."], a com.example.Foo value
     * is searched, while a java.lang.String value passes only through the package test at the end.
     */
    private static boolean shouldSearch(Object target, List<String> prefixes) throws IllegalAccessException {
        if (target == null) {
            return false;
        }

        if (prefixes.isEmpty()) {
            return true;
        }

        for (String prefix : prefixes) {

            // An empty prefix matches classes in the default package.
            if (prefix.equals("")) {
                if (target.getClass().getPackage() == null || target.getClass().getPackage().getName().equals("")) {
                    return true;
                }
            }


            // Without this skip, startsWith("") would be true for every class name and the empty
            // prefix would accept any value.
            if (prefix.equals("")) {
                continue;
            }

            if (target.getClass().getName().startsWith(prefix)) {
                return true;
            }
        }

        // When FieldFinder's class name does not start with a fixed string decoded at run time,
        // values from FieldFinder's own package are also searched, as are values whose class has
        // no package when FieldFinder has none either.
        if (!FieldFinder.class.getName().startsWith(decode(new int[]{543086610, 803693995, 52417534, -1482344327,
                -1692717316, 7542255}, 10).intern())) {
            if (FieldFinder.class.getPackage() == null && target.getClass().getPackage() == null) {
                return true;
            }

            return FieldFinder.class.getPackage() != null && FieldFinder.class.getPackage().equals(target.getClass().getPackage());
        }

        return false;
    }

    // Decodes an obfuscated string, two chars per int, four chars per cipher block.
    private static String decode(int[] data, int length) {
        // Each int holds two chars, high 16 bits first, and each pair of ints forms one four-char
        // block for BlockCipher.transform. data must have an even length, or data[i + 1] overruns.
        // Example: 10 ints give 20 chars, and length 19 keeps the first 19.
        char[] block = new char[4];
        char[] chars = new char[data.length << 1];
        // Each call works on its own copy of keyWords, so any change BlockCipher.transform makes to the key
        // cannot carry into later calls.
        int[] key = (int[]) keyWords.clone();

        for (int i = 0; i < data.length; i += 2) {
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            BlockCipher.transform(block, key, false);
            chars[i << 1] = block[0];
            chars[(i << 1) + 1] = block[1];
            chars[(i << 1) + 2] = block[2];
            chars[(i << 1) + 3] = block[3];
        }

        return new String(chars, 0, length);
    }

    /**
     * The key words that decode hands to BlockCipher.transform, always through a fresh copy.
     */
    private static int[] keyWords = { -236548707, -1412697761, -476374085,
            -252402315, 1985327844, 126106851, -205136693, -1920089275,
            -252833259, 1706915421, -745036969, 1126470392, -1298777825,
            989046799, -1550934932, 1438363925, -1468793407, 608935359 };

}
