/*
 * Turns an XML document into data source definitions. The dotted node path selects elements level
 * by level from the root. The children of each selected element become the fields or variables of
 * one DataSourceVo.
 */
package com.lc.ibps.base.datasource.config.util;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.XmlUtil;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 数据源XML解析
 */
public class DataSourceXmlUtil {

	/**
	 * 将XML中节点路径(如com.lc.db.datasources.platform.node)下的每个节点转为数据源定义，
	 * 子节点同名者填入属性，其余放入variables
	 */
	public static List<DataSourceVo> toVos(String xml, String nodePath) {
		String[] names = nodePath.split("\\.");
		Element root = XmlUtil.parseXml(xml).getDocumentElement();
		// The first path segment must name the root element; otherwise nothing is selected and the
		// result is an empty list.
		List<Element> elements = root.getTagName().equals(names[0]) ? Collections.singletonList(root) : Collections.emptyList();
		// Each later segment replaces the current elements with their children of that name, so
		// for a.b.c every c under every b under root a is collected.
		for (int i = 1; i < names.length; i++) {
			List<Element> children = new ArrayList<>();
			for (Element element : elements) {
				children.addAll(XmlUtil.getElements(element, names[i]));
			}
			elements = children;
		}

		List<DataSourceVo> vos = new ArrayList<>();
		for (Element element : elements) {
			DataSourceVo vo = new DataSourceVo();
			for (Element child : XmlUtil.getElements(element, null)) {
				String name = child.getTagName();
				// Text is trimmed, so whitespace around values in the XML never reaches the
				// definition.
				String value = child.getTextContent().trim();
				// A child named variables, or one whose name matches no DataSourceVo field, goes
				// into variables; the others are set by reflection from their text.
				if (!"variables".equals(name) && ReflectUtil.hasField(DataSourceVo.class, name)) {
					ReflectUtil.setFieldValue(vo, name, value);
				} else {
					vo.getVariables().put(name, value);
				}
			}
			vos.add(vo);
		}
		return vos;
	}
}
