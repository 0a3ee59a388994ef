/*
 * Extends the MyBatis factory bean so mapper files can be listed indirectly. Each configured index
 * XML names resource patterns in its mapping elements. Every file that matches those patterns
 * becomes a mapper location.
 */
package com.lc.ibps.base.db.mybatis.spring;

import cn.hutool.core.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;

/**
 * SqlSessionFactoryBean，另可由总映射文件(如conf/ibps-mapping-all.xml)中的mapping路径加载映射文件
 */
public class MybatisSqlSessionFactoryBean extends SqlSessionFactoryBean {

	/**
	 * 读取各总映射文件的mapping路径，将匹配到的映射文件设为mapperLocations
	 */
	public void setMappingAllLocation(Resource[] mappingAllLocation) throws IOException {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		List<Resource> mapperLocations = new ArrayList<>();
		for (Resource resource : mappingAllLocation) {
			try (InputStream is = resource.getInputStream()) {
				// Each mapping text is trimmed and resolved as a Spring resource pattern, so
				// wildcards such as classpath*: expand to many files.
				for (Element mapping : XmlUtil.getElements(XmlUtil.readXML(is).getDocumentElement(), "mapping")) {
					mapperLocations.addAll(Arrays.asList(resolver.getResources(mapping.getTextContent().trim())));
				}
			}
		}
		// This replaces, rather than adds to, any mapper locations set earlier, so this setter
		// must cover every mapper file.
		setMapperLocations(mapperLocations.toArray(new Resource[0]));
	}
}
