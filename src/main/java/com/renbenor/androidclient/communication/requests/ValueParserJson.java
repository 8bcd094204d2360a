package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.util.RenbenorException;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON values into the annotated fields of an object
 *
 */
public class ValueParserJson extends ValueParser {
    
    /**
     * This method parses the JSON data into the corresponding object. It is used by the JSON responses.
     * @param jsonObject The JSON object to be parsed
     * @param object The object that must be processed through reflection
     * @throws RenbenorException thrown when accessing or setting the corresponding field fails
     */
    public static void parseJSONToObject(JSONObject jsonObject, Object object) throws RenbenorException {
        // getFields returns only public fields, including inherited ones, so non-public annotated
        // fields are never filled.
        for (Field field : object.getClass().getFields()) {
            if (field.isAnnotationPresent(ParsingAnnotation.class)) {
                ParsingAnnotation annotation = field.getAnnotation(ParsingAnnotation.class);
                String annotationName;
                // A non-empty value() takes precedence over fieldName() as the JSON key.
                if (!annotation.value().isEmpty()) {
                	annotationName = annotation.value();
                } else {
                	annotationName = annotation.fieldName();
                }
                ParsingAnnotation.FieldType annotationType = annotation.fieldType();
                boolean required = annotation.required();

                // Every annotated field is overwritten on each call. A missing optional key resets
                // it to null, 0, NaN or false.
                switch (annotationType) {
                    case String:
                        setStringFieldValueToClass(object, field, getStringValueFromJSON(jsonObject, annotationName, required));
                        break;
                        
                    case Int:
                        // The value is read as a long and narrowed, so out-of-range numbers wrap.
                        // For example, 4294967297 becomes 1.
                        setIntFieldValueToClass(object, field, (int)getLongValueFromJSON(jsonObject, annotationName, required));
                        break;
                        
                    case Long:
                        setLongFieldValueToClass(object, field, getLongValueFromJSON(jsonObject, annotationName, required));
                        break;
                    case Boolean:
                        setBooleanFieldValueToClass(object, field, getBooleanValueFromJSON(jsonObject, annotationName, required));
                        break;
                     case Double:
                        setDoubleFieldValueToClass(object, field, getDoubleValueFromJSON(jsonObject, annotationName, required));
                        break;
                }
            }
        }
    }

    /**
     * Gets a string value from the JSON object.
     * @param jsonObject The json object instance
     * @param jsonFieldName The string corresponding to field
     * @param required Whether the field is mandatory, hence forcing error processing if the field is not present
     * @return Returns a string corresponding to the processed value
     * @throws RenbenorException thrown if value does not exist and is required
     */
    private static String getStringValueFromJSON(JSONObject jsonObject, String jsonFieldName,
            boolean required) throws RenbenorException {
        String fieldValue = null;

        if(required) {
            try {
            	fieldValue = jsonObject.getString(jsonFieldName);
            } catch (JSONException e) {
            	RenbenorException.throwException(e, 711, 
                        "Error getting required string value for %s from JSON", jsonFieldName);
            }
        } else {
            // isNull is true both for a missing key and for an explicit JSON null, and either case
            // leaves the field null.
            boolean isNull = jsonObject.isNull(jsonFieldName);
            if(isNull == false) {
            	// optString turns non-string values such as numbers into their text form.
            	fieldValue = jsonObject.optString(jsonFieldName, null);
            }
        }
        return fieldValue;
    }

    /**
     * Gets a long value from the JSON object.
     * @param jsonObject The json object instance
     * @param jsonFieldName The string corresponding to field
     * @param required Whether the field is mandatory, hence forcing error processing if the field is not present
     * @return Returns a long corresponding to the processed value
     * @throws RenbenorException thrown if value does not exist and is required
     */
    private static long getLongValueFromJSON(JSONObject jsonObject, String jsonFieldName, boolean required)
            throws RenbenorException {
        long fieldValue = 0;
        if(required) {
            try {
            	fieldValue = jsonObject.getLong(jsonFieldName);
            } catch (JSONException e) {
            	RenbenorException.throwException(e, 711, 
                        "Error getting required int value for %s from JSON", jsonFieldName);
            }
        } else {
        	// A missing or non-numeric optional value yields 0.
        	fieldValue = jsonObject.optLong(jsonFieldName);
        }
        return fieldValue;
    }
    
    /**
     * Gets a double value from the JSON object.
     * @param jsonObject The json object instance
     * @param jsonFieldName The string corresponding to field
     * @param required Whether the field is mandatory, hence forcing error processing if the field is not present
     * @return Returns a double corresponding to the processed value
     * @throws RenbenorException thrown if value does not exist and is required
     */
    private static double getDoubleValueFromJSON(JSONObject jsonObject, String jsonFieldName, boolean required)
            throws RenbenorException {
        double fieldValue = 0;
        if(required) {
            try {
            	fieldValue = jsonObject.getDouble(jsonFieldName);
            } catch (JSONException e) {
            	RenbenorException.throwException(e, 711, 
                        "Error getting required int value for %s from JSON", jsonFieldName);
            }
        } else {
        	// optDouble yields NaN, not 0, for a missing or non-numeric value.
        	fieldValue = jsonObject.optDouble(jsonFieldName);
        }
        return fieldValue;
    }
        
    /**
     * Gets a boolean value from the JSON object.
     * @param jsonObject The json object instance
     * @param jsonFieldName The string corresponding to field
     * @param required Whether the field is mandatory, hence forcing error processing if the field is not present
     * @return Returns a boolean corresponding to the processed value
     * @throws RenbenorException thrown if value does not exist and is required
     */
    private static boolean getBooleanValueFromJSON(JSONObject jsonObject, String jsonFieldName, boolean required)
            throws RenbenorException {
        boolean fieldValue = false;
        if(required) {
            try {
            	fieldValue = jsonObject.getBoolean(jsonFieldName);
            } catch (JSONException e) {
            	RenbenorException.throwException(e, 711, 
                        "Error getting required boolean value for %s from JSON", jsonFieldName);
            }
        } else {
        	// A missing or non-boolean optional value yields false.
        	fieldValue = jsonObject.optBoolean(jsonFieldName);
        }
        return fieldValue;
    }
}
