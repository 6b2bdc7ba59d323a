/*
 * Static helpers turn a protocol Value into a plain Java value, first unwrapping one NullableValue
 * layer so that an empty nullable gives back null. The integer getters form a chain from asBigInt
 * down to asByte. Each one reads its own signed type and the unsigned type of half its width, then
 * passes anything else to the next narrower getter and rethrows any failure as a
 * ClassCastException that names its own type. asDouble falls back to asFloat in the same way,
 * while the remaining getters each accept exactly one type.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.BlobValue;
import com.valvotia.dof.core.values.BooleanValue;
import com.valvotia.dof.core.values.DateTimeValue;
import com.valvotia.dof.core.values.Float32Value;
import com.valvotia.dof.core.values.Float64Value;
import com.valvotia.dof.core.values.Int16Value;
import com.valvotia.dof.core.values.Int32Value;
import com.valvotia.dof.core.values.Int64Value;
import com.valvotia.dof.core.values.Int8Value;
import com.valvotia.dof.core.values.NullableValue;
import com.valvotia.dof.core.values.StringValue;
import com.valvotia.dof.core.values.UInt16Value;
import com.valvotia.dof.core.values.UInt32Value;
import com.valvotia.dof.core.values.UInt64Value;
import com.valvotia.dof.core.values.UInt8Value;

import java.math.BigInteger;
import java.util.Date;

public class Values {
    /**
     * Returns null only for a NullableValue holding nothing; any other value that is not a string
     * throws ClassCastException, and so does a plain Java null argument, since it fails the
     * instanceof check.
     */
    public static String asString(Value value) {
        // Only one level of nullable wrapping is removed before the type check.
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        if(!(value instanceof StringValue)) {throw new ClassCastException("Value is not a string");}
        
        StringValue v = (StringValue)value;
        return v.get();
    }
    
    /**
     * This is the widest integer getter and the only one that reads UInt64Value, whose range
     * exceeds long. Every narrower type goes through asLong and BigInteger.valueOf; for example,
     * an Int16Value of 300 goes down to asShort, returns 300 and is widened back up to BigInteger
     * 300.
     */
    public static BigInteger asBigInt(Value value) throws ClassCastException {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(value instanceof UInt64Value) {
           UInt64Value v =(UInt64Value)value;
           return v.get();
        }
        
        try {
            return BigInteger.valueOf(asLong(value));
        } catch (Exception e) {
            throw new ClassCastException("Value is not a bigint");
        }
    }
    
    /**
     * Accepts Int64Value and UInt32Value, since the whole UInt32 range fits in a signed long;
     * smaller types are read through asInteger.
     */
    public static Long asLong(Value value) throws ClassCastException {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(value instanceof Int64Value) {
           Int64Value v =(Int64Value)value;
           return v.get();
        } else if(value instanceof UInt32Value) {
            UInt32Value v =(UInt32Value)value;
            return v.get();
        }
        
        // A Float32Value passed here fails in asByte, and each level renames the error in turn
        // ("not a short", then "not an int"), so the caller finally gets "Value is not a long".
        try {
            return (long)asInteger(value);
        } catch (Exception e) {
            throw new ClassCastException("Value is not a long");
        }
    }
    
    /**
     * Accepts Int32Value and UInt16Value, since the whole UInt16 range fits in a signed int;
     * smaller types come from asShort and are widened with their sign kept.
     */
    public static Integer asInteger(Value value) throws ClassCastException {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(value instanceof Int32Value) {
           Int32Value v =(Int32Value)value;
           return v.get();
        } else if(value instanceof UInt16Value) {
            UInt16Value v =(UInt16Value)value;
            return v.get();
        }
        
        try {
            return (int)asShort(value);
        } catch (Exception e) {
            throw new ClassCastException("Value is not an int");
        }
    }
    
    /**
     * Accepts Int16Value and UInt8Value; an Int8Value is read through asByte, so -5 is still -5
     * after widening to short.
     */
    public static Short asShort(Value value) throws ClassCastException {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(value instanceof Int16Value) {
           Int16Value v =(Int16Value)value;
           return v.get();
        } else if(value instanceof UInt8Value) {
            UInt8Value v =(UInt8Value)value;
            return v.get();
        }
        
        try {
            // byteValue unboxes the Byte, and the cast to short sign-extends it.
            return (short)asByte(value).byteValue();
        } catch (Exception e) {
            throw new ClassCastException("Value is not a short");
        }
    }
    
    /**
     * The integer chain ends here: only Int8Value is accepted, and the exception thrown here is
     * what each wider getter catches and renames.
     */
    public static Byte asByte(Value value) throws ClassCastException {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(!(value instanceof Int8Value)) {throw new ClassCastException("Value is not a byte");}
        
        Int8Value v = (Int8Value)value;
        return v.get();
    }
    
    /**
     * Float64Value is read directly, while a Float32Value goes through asFloat and is widened to
     * double, which keeps its value exactly.
     */
    public static Double asDouble(Value value) throws ClassCastException {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(value instanceof Float64Value) {
           Float64Value v =(Float64Value)value;
           return v.get();
        }
        
        try {
            return (double)asFloat(value);
        } catch (Exception e) {
            throw new ClassCastException("Value is not a double");
        }
    }
    
    /**
     * Only Float32Value is accepted; no integer type is converted to a float here.
     */
    public static Float asFloat(Value value) throws ClassCastException {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(!(value instanceof Float32Value)) {throw new ClassCastException("Value is not a float");}
        
        Float32Value v = (Float32Value)value;
        return v.get();
    }
    
    public static Boolean asBoolean(Value value) {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(!(value instanceof BooleanValue)) {throw new ClassCastException("Value is not a boolean");}
        
        BooleanValue v = (BooleanValue)value;
        return v.get();
    }
    
    /**
     * Returns the array from BlobValue.get() directly, without making a copy here.
     */
    public static byte[] asBytes(Value value) {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(!(value instanceof BlobValue)) {throw new ClassCastException("Value is not bytes");}
        
        BlobValue v = (BlobValue)value;
        return v.get();
    }
    
    public static Date asDate(Value value) {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(!(value instanceof DateTimeValue)) {throw new ClassCastException("Value is not a Date");}
        
        DateTimeValue v = (DateTimeValue)value;
        return v.get();
    }
    
    /**
     * InterfaceID is itself a Value, so the argument is returned as the same object instead of
     * being read out of a wrapper.
     */
    public static InterfaceID asInterfaceID(Value value) {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(!(value instanceof InterfaceID)) {throw new ClassCastException("Value is not an InterfaceID");}
        
        return (InterfaceID) value;
    }
    
    /**
     * Like asInterfaceID, this returns the ObjectID argument itself after the type check.
     */
    public static ObjectID asObjectID(Value value) {
        if(value instanceof NullableValue) {
            Value val = ((NullableValue) value).get();
            if(val == null) {
                return null;
            } else {
                value = val;
            }
        }
        
        if(!(value instanceof ObjectID)) {throw new ClassCastException("Value is not an ObjectID");}
        
        return (ObjectID) value;
    }
}
