package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.util.RenbenorException;

import java.lang.reflect.Field;

/**
 * This parser sets the values via reflection
 * 
 */
public class ValueParser {
    
    /**
     * Sets an int field on the class implementing the annotation
     * @param object The object to be processed
     * @param field The field to be set
     * @param value The int value to set to the field
     * @throws RenbenorException thrown when accessing or setting the corresponding field fails
     */
    protected static void setIntFieldValueToClass(Object object, Field field, int value)
            throws RenbenorException {
        try {
            // setInt accepts an int field or a wider numeric one. Any other type, or an object
            // that lacks the field, raises IllegalArgumentException, which is mapped to code 711.
            field.setInt(object, value);
        } catch (IllegalArgumentException e) {
            // Every setter wraps reflection failures in code 711, naming the field and the value
            // in the message.
            RenbenorException.throwException(e, 711,
                    "IllegalArgumentException setting the value of the field %s to %d",
                    field.getName(), value);
        } catch (IllegalAccessException e) {
        	RenbenorException.throwException(e, 711,
                    "IllegalAccessException setting the value of the field %s to %d",
                    field.getName(), value);
        }
    }

    /**
     * Sets a long field on the class implementing the annotation
     * @param object The object to be processed
     * @param field The field to be set
     * @param value The long value to set to the field
     * @throws RenbenorException thrown when accessing or setting the corresponding field fails
     */
    protected static void setLongFieldValueToClass(Object object, Field field, long value)
            throws RenbenorException {
        try {
            // setLong only accepts a long, float or double field. An int field is rejected.
            field.setLong(object, value);
        } catch (IllegalArgumentException e) {
            RenbenorException.throwException(e, 711,
                    "IllegalArgumentException setting the value of the field %s to %d",
                    field.getName(), value);
        } catch (IllegalAccessException e) {
        	RenbenorException.throwException(e, 711,
                    "IllegalAccessException setting the value of the field %s to %d",
                    field.getName(), value);
        }
    }

    /**
     * Sets a double field on the class implementing the annotation
     * @param object The object to be processed
     * @param field The field to be set
     * @param value The double value to set to the field
     * @throws RenbenorException thrown when accessing or setting the corresponding field fails
     */
    protected static void setDoubleFieldValueToClass(Object object, Field field, double value)
            throws RenbenorException {
        try {
            // setDouble only accepts a double field, since no wider primitive exists.
            field.setDouble(object, value);
        } catch (IllegalArgumentException e) {
            RenbenorException.throwException(e, 711,
                    "IllegalArgumentException setting the value of the field %s to %f",
                    field.getName(), value);
        } catch (IllegalAccessException e) {
        	RenbenorException.throwException(e, 711,
                    "IllegalAccessException setting the value of the field %s to %f",
                    field.getName(), value);
        }
    }
    
    /**
     * Sets a boolean field on the class implementing the annotation
     * @param object The object to be processed
     * @param field The field to be set
     * @param value The boolean value to set to the field
     * @throws RenbenorException thrown when accessing or setting the corresponding field fails
     */
    protected static void setBooleanFieldValueToClass(Object object, Field field, boolean value)
            throws RenbenorException {
        try {
            // setBoolean only accepts a boolean field. There is no numeric conversion.
            field.setBoolean(object, value);
        } catch (IllegalArgumentException e) {
            RenbenorException.throwException(e, 711,
                    "IllegalArgumentException setting the value of the field %s to %s",
                    field.getName(), String.valueOf(value));
        } catch (IllegalAccessException e) {
        	RenbenorException.throwException(e, 711,
                    "IllegalAccessException setting the value of the field %s to %s",
                    field.getName(), String.valueOf(value));
        }
    }

    /**
     * Sets a String field on the class implementing the annotation
     * @param object The object to be processed
     * @param field The field to be set
     * @param value The String value to set to the field
     * @throws RenbenorException thrown when accessing or setting the corresponding field fails
     */
    protected static void setStringFieldValueToClass(Object object, Field field, String value)
            throws RenbenorException {
        try {
            // field.set needs a field that can hold a String. A null value fails on a primitive
            // field and clears a reference field.
            field.set(object, value);
        } catch (IllegalArgumentException e) {
            RenbenorException.throwException(e, 711,
                    "IllegalArgumentException setting the value of the field %s to %s",
                    field.getName(), value);
        } catch (IllegalAccessException e) {
        	RenbenorException.throwException(e, 711,
                    "IllegalAccessException setting the value of the field %s to %s",
                    field.getName(), value);
        }
    }
}
