/*
 * Maps each class to the adapter that reads and writes its text form, and readers and writers look
 * adapters up here by class. Lookup uses the exact Class object as the key, so a superclass entry
 * does not serve a subclass, and an array type such as Attribute[] needs its own entry. The static
 * default instance is filled once through the Builder. To add or replace adapters, start a Builder
 * from an existing map, register, and build: this yields a new map and leaves the source map
 * unchanged, since every hop copies the entries.
 */
package com.valvotia.dof.core.string;

import com.valvotia.dof.core.Attribute;
import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.dof.core.security.credentials.PasswordCredentials;
import com.valvotia.dof.core.security.permission.ActAsPermission;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.DefinePermission;
import com.valvotia.dof.core.security.permission.IAmPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.ProviderPermission;
import com.valvotia.dof.core.security.permission.RequestorPermission;
import com.valvotia.dof.core.security.permission.SimpleBindingPermission;
import com.valvotia.dof.core.security.permission.TunnelPermission;
import com.valvotia.dof.core.security.permission.UnknownPermission;

import java.util.HashMap;
import java.util.Map;

public class FormatStringAdapterMap {

    public static final FormatStringAdapterMap DEFAULT_ADAPTER_MAP;

    static {
        Builder b = new Builder();
        // NumberStringAdapter reads braced numbers through this byte[] entry, so removing it would
        // break hex-form numbers in any map built from this one.
        b.registerAdapter(byte[].class, new FieldStringAdapter());
        b.registerAdapter(Long.class, new NumberStringAdapter());
        b.registerAdapter(ObjectID.class, new ObjectID.StringAdapter());
        b.registerAdapter(SourceID.class, new SourceID.StringAdapter());
        b.registerAdapter(AuthenticationID.class, new AuthenticationID.StringAdapter());
        b.registerAdapter(DomainID.class, new DomainID.StringAdapter());
        b.registerAdapter(Attribute.class, new Attribute.StringAdapter());
        b.registerAdapter(Attribute[].class, new Attribute.ArrayStringAdapter());
        b.registerAdapter(InterfaceID.class, new InterfaceID.StringAdapter());
        b.registerAdapter(OperationID.class, new OperationID.StringAdapter());
        b.registerAdapter(Binding.class, new Binding.StringAdapter());
        b.registerAdapter(Permission.class, new Permission.StringAdapter());
        b.registerAdapter(ActAsPermission.class, new ActAsPermission.StringAdapter());
        b.registerAdapter(BindingPermission.class, new BindingPermission.StringAdapter());
        b.registerAdapter(SimpleBindingPermission.class, new SimpleBindingPermission.StringAdapter());
        b.registerAdapter(DefinePermission.class, new DefinePermission.StringAdapter());
        b.registerAdapter(IAmPermission.class, new IAmPermission.StringAdapter());
        b.registerAdapter(ProviderPermission.class, new ProviderPermission.StringAdapter());
        b.registerAdapter(RequestorPermission.class, new RequestorPermission.StringAdapter());
        b.registerAdapter(TunnelPermission.class, new TunnelPermission.StringAdapter());
        b.registerAdapter(UnknownPermission.class, new UnknownPermission.StringAdapter());
        b.registerAdapter(SecurityScope.class, new SecurityScope.StringAdapter());
        b.registerAdapter(PermissionScope.class, new PermissionScope.StringAdapter());
        b.registerAdapter(Credentials.class, new Credentials.StringAdapter());
        b.registerAdapter(KeyCredentials.class, new KeyCredentials.StringAdapter());
        b.registerAdapter(PasswordCredentials.class, new PasswordCredentials.StringAdapter());
        // A later registerAdapter call for the same class would replace an earlier one, because
        // the builder's map.put overwrites existing keys.
        DEFAULT_ADAPTER_MAP = b.build();
    }

    /**
     * Keys are exact classes and values are adapters for that class; the map is private and never
     * modified after construction.
     */
    private final Map<Class<?>, FormatStringAdapter<?>> map;

    public FormatStringAdapterMap(Map<Class<?>, FormatStringAdapter<?>> map)
    {
        // The map is copied so that later registrations on the Builder that produced it, or edits
        // to the caller's map, do not change this instance.
        this.map = new HashMap<>(map);
    }

    @SuppressWarnings("unchecked")
    public <T> FormatStringAdapter<T> getAdapter(Class<T> type)
    {
        // Returns null when the exact class has no entry. The unchecked cast holds for entries
        // added through registerAdapter, whose signature pairs each Class<T> with a
        // FormatStringAdapter<T>.
        return (FormatStringAdapter<T>)map.get(type);
    }

    public <T> boolean contains(Class<T> type)
    {
        // Callers test this first so they can throw a descriptive error instead of receiving null
        // from getAdapter.
        return map.containsKey(type);
    }

    /**
     * Accumulates class-to-adapter pairs in a mutable map and produces immutable-by-encapsulation
     * FormatStringAdapterMap snapshots.
     */
    public static class Builder {

        private final Map<Class<?>, FormatStringAdapter<?>> map;

        public Builder()
        {
            map = new HashMap<>();
        }

        /**
         * Starts from a copy of another map's entries, so registering here adds to or overrides
         * them without touching the source. The adapter instances themselves are shared, not
         * copied.
         */
        public Builder(FormatStringAdapterMap adapterMap)
        {
            map = new HashMap<>();
            map.putAll(adapterMap.map);
        }

        public <T> Builder registerAdapter(Class<T> type, FormatStringAdapter<T> adapter)
        {
            // Returns this so calls can be chained. The generic signature ensures the adapter's
            // type matches the class key.
            map.put(type, adapter);
            return this;
        }

        public FormatStringAdapterMap build()
        {
            // Can be called more than once; each call snapshots the entries registered so far.
            return new FormatStringAdapterMap(map);
        }
    }
}
