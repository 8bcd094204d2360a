/*
 * Copies values from the child elements of an XML element into the public fields of an object that
 * carry ParsingAnnotation, using reflection. parseXmlToObject walks the fields and picks each
 * one's XML tag name. A typed reader fetches the text of the matching direct child element and
 * converts it. The result goes to the set...FieldValueToClass methods inherited from ValueParser.
 * A missing or empty child either throws RenbenorException 715 or is only logged, depending on the
 * annotation's required flag. An optional missing field then gets null, 0, 0.0 or false.
 */
package com.renbenor.androidclient.communication.requests;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A helper class that takes field values from xml and writes them to the annotated public fields of a target object.
 *
 */
public class ValueParserXml extends ValueParser {

	
	//TAG for debug
	private static final String LOG_TAG = "ValueParser";
	
	/**
	 * getFields returns public fields, including inherited ones; fields without the annotation are
	 * skipped. A non-empty value() wins over fieldName(), so value "Id" with fieldName "x" reads
	 * the child <Id>. Fields are filled one by one, so if a required field throws, the fields
	 * before it are already set.
	 */
	static void parseXmlToObject(Element element, Object targetObject) throws RenbenorException {

		//get public fields from class and map their names with @ParsingAnnotation values
		for (Field field : targetObject.getClass().getFields()) {
			if (field.isAnnotationPresent(ParsingAnnotation.class)) {
				ParsingAnnotation myAnnotation = field.getAnnotation(ParsingAnnotation.class);
				String fieldName;
				if (!myAnnotation.value().isEmpty()) {
					fieldName = myAnnotation.value();
				} else {
					fieldName = myAnnotation.fieldName();
				}
				
				ParsingAnnotation.FieldType fieldType = myAnnotation.fieldType();
				boolean required = myAnnotation.required();
				// Int fields are read by the long reader and then narrowed with an int cast.
				switch(fieldType) {
					case String:						
						setStringFieldValueToClass(targetObject, field, getStringValueFromXml(element, fieldName, required));
						break;
					case Int:
						setIntFieldValueToClass(targetObject, field, (int)getLongValueFromXml(element, fieldName, required));
						break;
					case Boolean:
						setBooleanFieldValueToClass(targetObject, field, getBooleanValueFromXml(element, fieldName, required));
						break;
					case Double:
						setDoubleFieldValueToClass(targetObject, field, getDoubleValueFromXml(element, fieldName, required));
						break;
					case Long:
						setLongFieldValueToClass(targetObject, field, getLongValueFromXml(element, fieldName, required));
						break;					
				}								
			}
		}
	}
	
	/**
	 * An optional field that is missing yields 0.0. Text that Double.valueOf rejects throws 715.
	 * Exponent forms are accepted, so "1e3" gives 1000.0.
	 */
	private static double getDoubleValueFromXml(Element element, String fieldName, boolean required) throws RenbenorException {
		String doubleValueString = getStringValueFromXml(element, fieldName, required);
		if (null != doubleValueString) {
			try {
				return Double.valueOf(doubleValueString);
			} catch (NumberFormatException e) {
				RenbenorException.throwException(715,
						"Illegal numeric value in field \"%s\" while parsing xml", fieldName);
			}
		}
		return 0.0;
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case. Any other text, such as "1"
	 * or "yes", gives false, and so does a missing optional field.
	 */
	private static boolean getBooleanValueFromXml(Element element, String fieldName, boolean required) throws RenbenorException {
		String booleanValueString = getStringValueFromXml(element, fieldName, required);
		boolean booleanValue = false;
		if (null != booleanValueString) {
			try {
				booleanValue = Boolean.valueOf(booleanValueString);
			} catch (NumberFormatException e) {
				RenbenorException.throwException(715,
						"Illegal boolean value in field \"%s\" while parsing xml", fieldName);
			}
		}
		return booleanValue;
	}
	
	/**
	 * "42" gives 42. Text such as "4.2" or "abc" fails Long.valueOf and throws 715. A missing
	 * optional field gives 0.
	 */
	private static long getLongValueFromXml(Element element, String fieldName, boolean required) throws RenbenorException {
		String longValueString = getStringValueFromXml(element, fieldName, required);
		if (null != longValueString) {
			try {
				return Long.valueOf(longValueString);
			} catch (NumberFormatException e) {
				RenbenorException.throwException(715,
						"Illegal long value in field \"%s\" while parsing xml", fieldName);
			}
		}
		return 0;
	}
	
	/**
	 * Returns the value of the first child node of the first direct child named fieldName, so
	 * <Name>Bob</Name> gives "Bob". A missing element, or an empty one such as <Name/>, goes
	 * through processMissingField and returns null.
	 */
	private static String getStringValueFromXml(Element element, String fieldName, boolean required) throws RenbenorException {
		
		List<Element> elements = getChildrenByTagName(element, fieldName);
		
		if (null == elements || elements.size() == 0) {
			processMissingField(fieldName, required);
			return null;
		} else {
			Element fieldElement = elements.get(0);
			NodeList nList = fieldElement.getChildNodes();
			if (null == nList || nList.getLength() == 0) {
				processMissingField(fieldName, required);
				return null;
			}
			Text dataElement = (Text) nList.item(0);
			if (null == dataElement) {
				//no text value, so throw or log depending on requirement
				processMissingField(fieldName, required);	
				return null;
			}
			return dataElement.getNodeValue();
		}
	}
	
	/**
	 * Method that receives a parent node and name of the child to find.
	 * @return a list of all child nodes with the specified tag. Can be empty.
	 */
	private static List<Element> getChildrenByTagName(Element parentNode, String tagName) {
		List<Element> nodes = new ArrayList<Element>();
		// Only direct children are scanned, and names must match exactly, case included. A
		// grandchild with the same tag is not found, unlike with Element.getElementsByTagName.
		for (Node child = parentNode.getFirstChild(); child != null; child = child.getNextSibling()) {
		    if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName())) {
		    	nodes.add((Element)child);
		    }
		}
		return nodes;
	}	
	
	/**
	 * When required is true, the field raises exception 715. Otherwise it only writes a verbose
	 * log line, and the caller falls back to null or a zero default.
	 */
	private static void processMissingField(String fieldName, boolean required)  throws RenbenorException {
		if (required) {
			RenbenorException.throwException(715,
				"A requiered child field with name \"%s\" is missing while parsing xml", fieldName);
		} else {
			RenbenorLogger.instance().v(LOG_TAG, "A field with name \"%s\" is missing while parsing xml", fieldName);	
		}
	}
}
