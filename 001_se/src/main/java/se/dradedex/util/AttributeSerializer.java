package se.dradedex.util;

import java.util.Map;
import java.util.Properties;

public class AttributeSerializer {
  
  /**
   * Serialize bean to string of attributes (do not use for all cases)
   * Serializes all settings in bean that differs from default values
   */
  public String toAttributeString(Object bean) {
    try {
      // Defaults come from a fresh no-arg instance, and only values that differ from them are
      // written. "class" is removed from the defaults so the class entry set below always differs
      // and is always written.
      Properties def = BeanBinder.getProperties(bean.getClass().newInstance());
      def.remove("class");
      Properties props = BeanBinder.getProperties(bean);
      // This replaces the "class X" text produced by getClass() with the bare class name.
      props.put("class", bean.getClass().getName());
      StringBuilder buf = new StringBuilder();
      for (Map.Entry<Object, Object> e : props.entrySet()) {
        if (!e.getValue().equals(def.getProperty((String)e.getKey()))) {
          buf.append((String)e.getKey());
          buf.append("=\"");
          buf.append(escapeQuotes((String)e.getValue()));
          buf.append("\" ");
        }
      }
      // Trim drops the space left after the last attribute.
      return buf.toString().trim();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Populates templateBean by props (if given) and copies all its settings
   * to existingBean.
   * @return existingBean after population of settings
   */
  public Object toBean(Properties props, Object existingBean, Object templateBean) {
    try {
      if (props != null) {
        BeanBinder.setProperties(templateBean, props);
      }
      Properties allProps = BeanBinder.getProperties(templateBean);
      BeanBinder.setProperties(existingBean, allProps);
      return existingBean;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public Object toBean(Properties props, Object existingBean) {
    try {
      // With a fresh instance as template, every property not named in props is reset to its
      // default on existingBean.
      Object templateBean = existingBean.getClass().newInstance();
      return toBean(props, existingBean, templateBean);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Backslashes are escaped before quotes; the other order would double the backslash put in front
   * of each quote. For example, a"b becomes a\"b.
   */
  private static String escapeQuotes(String s) {
    s = s.replace("\\", "\\\\");
    return s.replace("\"", "\\\"");
  }

  
}
