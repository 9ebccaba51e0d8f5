/*
 * Turns a skin specification plus a skeleton into a description of the generated CSS for script
 * use. generateOutput runs SkinGenerator over the skeleton and parses the resulting CSS with
 * CSSParser. It then writes an array with one entry per CSS rule, holding the rule's selector text
 * and its declarations. appendStyles attaches to each declaration the generator's variables whose
 * ids appear in its value, consuming the variable list in order. appendVariable writes each
 * variable's function name and parameters.
 */
package com.norbevia.portal.skin.tools;

import com.norbevia.portal.service.IInputStreamRetriever;
import com.norbevia.portal.utils.EncodingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkeletonMap {
	public SkeletonMap() {

	}

	/**
	 * The output is object-literal text, not strict JSON: keys are unquoted and strings are
	 * single-quoted, apart from variable ids. CSSParser entries that are not CSSClass rules are
	 * skipped.
	 */
	public String generateOutput(InputStream skinSpec, Reader fileReader, IInputStreamRetriever retriever) throws IOException, Exception {
		SkinGenerator sg = new SkinGenerator(skinSpec);
		sg.setInputStreamRetriever(retriever);

		// generate output css as we always do
		StringBuffer sb = new StringBuffer();
		sg.generateOutputFromSkeleton(new Skeleton(fileReader),sb);
		
		// now we parse it
		CSSParser parser = new CSSParser();
		ArrayList<CSSParser.CSSCommon> cssContent = parser.scanCSS(sb.toString());
		
		// and set up to write the output
		StringBuilder output = new StringBuilder();
		List<SkinGenerator.VariableInfo> variableList = sg.getVariables();

		output.append("[");
		boolean isFirst = true;
		for (CSSParser.CSSCommon cssCommon : cssContent) {
			if (cssCommon instanceof CSSParser.CSSClass) {
				CSSParser.CSSClass cssClass = (CSSParser.CSSClass)cssCommon;
				if (!isFirst) {
					output.append(",");
				}
				output.append("{");

				output.append("selector:'");
				appendName(cssClass, output);
				output.append("',");
				
				output.append("styles:[");
				appendStyles(cssClass, output, variableList);
				output.append("]");
				
				output.append("}");
				isFirst = false;
			}
		}
		output.append("]");
		
		return output.toString();
	}

	private void appendStyles(CSSParser.CSSClass cssClass, StringBuilder output, List<SkinGenerator.VariableInfo> variableList) {
		ArrayList<CSSParser.CSSAttribute> attributes = cssClass.attributes;
		
		boolean isFirst = true;
		for (CSSParser.CSSAttribute cssAttribute : attributes) {
			if (!isFirst) {
				output.append(",");
			}
			output.append("{");
			output.append("attribute:'");
			output.append(EncodingUtils.javascriptencode(cssAttribute.name));
			output.append("',");
			
			output.append("value:'");
			output.append(EncodingUtils.javascriptencode(cssAttribute.value));
			output.append("',");
			
			output.append("variables:{");
				boolean isFirstVariable = true;
				// Variables are matched in list order. Leading entries whose "#"+id occurs in this
				// value are written and removed, and the first miss stops the scan for this
				// attribute. Example: with list [a, b] and value "#a", a is written and removed, b
				// is not found, so b waits for a later attribute.
				while (variableList.size()>0) {
					SkinGenerator.VariableInfo nextVariable = variableList.get(0);
					if (cssAttribute.value.indexOf("#"+nextVariable.id)!=-1) {
						if (!isFirstVariable) {
							output.append(",");
						}
						output.append("\""+EncodingUtils.javascriptencode(nextVariable.id)+"\":");
						appendVariable(nextVariable, output);

						// Because entries are removed from the list returned by getVariables, each
						// variable is attached to at most one declaration.
						variableList.remove(0);
						isFirstVariable = false;
					} else {
						break;
					}
				}
			output.append("}");

			output.append("}");
			isFirst = false;
		}
	}
	
	private void appendVariable(SkinGenerator.VariableInfo variable, StringBuilder output) {
		output.append("{");
		output.append("name:'");
		output.append(EncodingUtils.javascriptencode(variable.id));
		output.append("',");
		
		output.append("type:'");
		output.append(EncodingUtils.javascriptencode(variable.functionName));
		output.append("',");
			
		output.append("parameters:{");
		// A null parameter map gives an empty object.
		if (variable.parameters!=null) {
			boolean isFirst = true;
			Set<Map.Entry<String, String>> entries = variable.parameters.entrySet();
			Iterator<Map.Entry<String, String>> iterator = entries.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();

				if (!isFirst) {
					output.append(",");
				}
				// Parameter keys are written raw, without quotes or encoding, in the map's
				// iteration order.
				output.append(entry.getKey());
				output.append(":'");
				output.append(EncodingUtils.javascriptencode(entry.getValue()));
				output.append("'");
				isFirst = false;
			}
		}
		output.append("}");
		
		output.append("}");
	}
	
	private void appendName(CSSParser.CSSClass cssClass, StringBuilder output) {
		StringBuilder temp = new StringBuilder();
		ArrayList<String> names = cssClass.names;
		for (String string : names) {
			// Selector names are joined with ", " and encoded once as a whole.
			if (temp.length()>0) {
				temp.append(", ");
			}
			temp.append(string);
		}
		output.append(EncodingUtils.javascriptencode(temp.toString()));
	}

}
