/*
 * Expands a template by walking its text element by element: parseElements finds the next known
 * tag or scriptlet, copies the text before it, hands the element to a handler, and that handler
 * then parses the text after its element, so a whole section is consumed by recursion. Handlers
 * evaluate conditions, loops over album objects, includes and script code through a ScriptEngine
 * picked per language. They push and pop Scope maps so variables live only inside their element.
 * Each element's output is wrapped in a form-feed marker, and removeEmptyLines finally drops lines
 * left blank apart from markers. The row, column and file iterators share the imageNum field as
 * their position.
 */
package se.dradedex.milenix;

import bsh.Primitive;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.SmartResourceBundle;

/**
 * This class parses the template and expands everything by
 * evaluating the HTML and JSP commands.
 */
final class TemplateParser {

  /**
   * Marker put around every element's output; removeEmptyLines uses it to tell lines that only
   * held tags (and should vanish) from blank lines the template author wrote.
   */
  private static final char magic = '\f';
  private static final String magicString = Character.toString(magic);

  final AlbumBean engine;
  /**
   * Chain of scopes entered so far; enterScope pushes onto it and exitScope pops, so calls must
   * nest in strict reverse order.
   */
  private Scope currentScope = new Scope();
  /**
   * Scope entered by ja:enter; it must be set before such an element is parsed, because enterScope
   * reads its map.
   */
  private Scope currentFolderScope;

  void setCurrentFolderScope(Scope currentFolderScope) {
    this.currentFolderScope = currentFolderScope;
  }
  private ScriptLanguage scriptLanguage = null;
  /**
   * Zero-based index of the first album object for the current row; written by the row and file
   * iterators and read by the column iterator.
   */
  int imageNum;
  /**
   * Absolute paths already included, consulted by ja:include with the once attribute.
   */
  Set<String> includedPages = new HashSet<String>();
  /**
   * Hash codes of definition scriptlet bodies already run, so each definition is evaluated only
   * once per parser.
   */
  Set<Integer> evaluatedDefinitions = new HashSet<Integer>();
  /**
   * Element names that parseElements looks for in a section; anything found is dispatched by name
   * in the switch below.
   */
  private final String[] names =
      new String[]{
        "ja:ignore",
        "ja:if",
        "ja:switch",
        "ja:eval",
        "ja:include",
        "ja:rowiterator",
        "ja:coliterator",
        "ja:fileiterator",
        "ja:widget",
        "ja:ui",
        "ja:enter",
        "%--",
        "%"
      };

  public TemplateParser(AlbumBean engine) {
    this.engine = engine;
  }

  public TemplateParser(AlbumBean engine, ScriptLanguage language) {
    this(engine);
    this.scriptLanguage = language;
  }

  /**
   * Pushes the scope's own map onto the chain and copies its variables into the engine, so scripts
   * see them until the matching exitScope.
   */
  void enterScope(Scope scope) {
    currentScope = currentScope.push(scope.getMap());
    AlbumBean.pushVars(scope, getEngine());
  }

  /**
   * The identity check compares maps, not contents; a mismatch is reported with a stack dump but
   * the pop still happens.
   */
  Scope exitScope(Scope scope) {
    if (currentScope.getMap() != scope.getMap()) {
      System.err.println("Not exiting same scope as last entered");
      Thread.dumpStack();
    }

    currentScope = AlbumBean.popVars(currentScope, getEngine());
    if (currentScope == null) {
      throw new RuntimeException("currentScope is null");
    }

    return currentScope;
  }

  /**
   * Only names recorded in the current scope are removed from the engine, so bindings set by
   * scripts under other names survive a reset.
   */
  public void reset() {
    // Remove all vars that do not have a dot '.' in the name
    Bindings bindings = getEngine().getBindings(ScriptContext.ENGINE_SCOPE);
    for (String name : currentScope.keySet()) {
      if (name.indexOf('.') == -1) {
        bindings.remove(name);
      }
    }
    currentScope.clear();
  }

  /**
   * The per-parser language, when set, overrides the album's default; the pool hands out one
   * engine per language.
   */
  ScriptEngine getEngine() {
    return engine.scriptEnginePool.get(scriptLanguage != null ? scriptLanguage : engine.getScriptLanguage());
  }

  public ScriptLanguage getScriptLanguage() {
    return scriptLanguage != null ? scriptLanguage : engine.getScriptLanguage();
  }

  public void setScriptLanguage(ScriptLanguage scriptLanguage) {
    this.scriptLanguage = scriptLanguage;
  }

  String parseElements(Template template) throws ElementException, ScriptException {
    // Variables of the current scope are substituted into the template text before any element is
    // parsed.
    String doc = template.toString(currentScope);
    return parseElements(new Section(doc, template.getFile()));
  }

  /**
   * Pushes the template's file name so script errors report it, and runs the template inside a
   * child scope built from vars (reused directly when vars is already a Scope).
   */
  String parseElements(Template template, Map<String, Object> vars) throws ElementException, ScriptException {
    try {
      ScriptExceptions.pushFileName(template.getFile(), getEngine());
      Scope childScope = (vars instanceof Scope) ? (Scope) vars : new Scope(vars);
      enterScope(childScope);
      String ret = parseElements(template);
      exitScope(childScope);
      return ret;
    } finally {
      ScriptExceptions.popFileName(getEngine());
    }
  }

  public String parseElements(Section section, Map<String, Object> vars) throws ElementException, ScriptException {
    try {
      ScriptExceptions.pushFileName(section.getSourceFile(), getEngine());
      Scope childScope = (vars instanceof Scope) ? (Scope) vars : new Scope(vars);
      enterScope(childScope);
      String ret = parseElements(section);
      exitScope(childScope);
      return ret;
    } finally {
      ScriptExceptions.popFileName(getEngine());
    }
  }

  /**
   * Public entry point: collects all output, then strips the marker-only lines so tag lines leave
   * no gaps.
   */
  public String parseElements(Section sec) throws ElementException, ScriptException {
    StringBuilder buf = new StringBuilder();
    parseElements(sec, buf);
    String res = buf.toString();
    return removeEmptyLines(res);
  }

  /**
   * Appends the text before the next element, the element's expansion and a closing marker; the
   * handler is responsible for parsing everything after the element.
   */
  private void parseElements(Section sec, StringBuilder buf) throws ElementException, ScriptException {
    Element elem = Elements.getNextElement(names, sec, true);
    if (elem == null) {
      // A tail after an element starts on that element's line: marked like the other sections.
      buf.append(magic);
      buf.append(sec);
      return;
    }
    buf.append(magic);

    buf.append(elem.getPreElement());
    String name = elem.getName();

    try {
      switch (name) {
        case "ja:if":
          handleIfElse(elem, buf);
          break;
        case "ja:switch":
          handleSwitch(elem, buf);
          break;
        case "ja:ignore":
          handleIgnore(elem, buf);
          break;
        case "ja:include":
          handleInclude(elem, buf);
          break;
        case "ja:eval":
          handleEval(elem, buf);
          break;
        case "%":
          handleScriptlet(elem, buf);
          break;
        case "$":
          handleExpressionLanguage(elem, buf);
          break;
        case "ja:rowiterator":
          handleRowIterator(elem, buf);
          break;
        case "ja:coliterator":
          handleColIterator(elem, buf);
          break;
        case "ja:fileiterator":
          handleFileIterator(elem, buf);
          break;
        case "ja:widget":
          handleWidget(elem, buf);
          break;
        case "ja:ui":
        case "%--":
          // The body of these elements is dropped; only the text after them is parsed.
          parseElements(elem.getPostElement(), buf);
          break;
        case "ja:enter":
          handleEnter(elem, buf);
          break;
        default:
          throw new ElementException(Msg.get("scripting.unknownElementError") + name, elem.getContent());
      }
    } catch (se.dradedex.util.ScriptException ex) {
      throw ex; // This will already have all required info
    } catch (ScriptException ex) {
      Section s = elem.getPreElement();
      throw new ElementException(
          ex.getMessage(),
          s.getSourceFile(),
          s.getSourceLineNumber(s.toString().length()) + ((ex.getLineNumber() == -1) ? 1 : ex.getLineNumber()) - 1);
    }

    buf.append(magic);
  }

  /**
   * Starts at the first object of the current index page, e.g. index 2 with 12 images per index
   * gives 24, and moves forward one row of columns per pass so nested column iterators see the
   * right slice.
   */
  private void handleRowIterator(Element rowIterator, StringBuilder buf) throws ElementException, ScriptException {
    imageNum = engine.indexNum * engine.imagesPerIndex;

    for (int row = 0; row < engine.currentRows; row++) {
      parseElements(rowIterator.getContent(), buf);
      imageNum += engine.getCols();
    }
    parseElements(rowIterator.getPostElement(), buf);
  }

  /**
   * Emits one copy of the body per object in the current row, from imageNum up to imageNum plus
   * the column count, stopping early at the end of the object list; each copy runs inside that
   * object's own variables.
   */
  private void handleColIterator(Element colsElement, StringBuilder buf) throws ElementException, ScriptException {
    Template template = new Template(colsElement.getContent());
    for (int i = imageNum; i < engine.currentObjects.length && i < imageNum + engine.getCols(); i++) {
      Scope locals = engine.currentObjects[i].getVars();
      enterScope(locals);
      parseElements(template.toSection(locals), buf);
      exitScope(locals);
    }
    parseElements(colsElement.getPostElement(), buf);
  }

  /**
   * Keeps only folders when folders is true, otherwise only non-folders.
   */
  private AlbumObject[] filterFiles(AlbumObject[] objects, boolean folders) {
    ArrayList<AlbumObject> res = new ArrayList<AlbumObject>();
    for (AlbumObject ao : objects) {
      if (ao.isFolder()) {
        if (folders) {
          res.add(ao);
        }
      } else {
        if (!folders) {
          res.add(ao);
        }
      }
    }
    return res.toArray(new AlbumObject[res.size()]);
  }

  /**
   * Chooses the objects to iterate, then either walks a window given by start, count and step, or
   * the current index page as the row iterator would.
   */
  private void handleFileIterator(Element fileIterator, StringBuilder buf) throws ElementException, ScriptException {
    imageNum = engine.indexNum * engine.imagesPerIndex;
    boolean dirs = fileIterator.getAttributes().containsKey("dirs");
    boolean nodirs = fileIterator.getAttributes().containsKey("nodirs");
    String category = fileIterator.getAttributes().get("category");
    if (category == null) {
      category = fileIterator.getAttributes().get("include");
    }
    String exclude = fileIterator.getAttributes().get("exclude");
    AlbumObject[] localObjects = engine.currentObjects;
    // Each filter starts again from the full engine.currentObjects, so when several of dirs,
    // nodirs, category or exclude are given, the last one applied decides the list.
    if (dirs) {
      localObjects = filterFiles(engine.currentObjects, true);
    }
    if (nodirs) {
      localObjects = filterFiles(engine.currentObjects, false);
    }
    if (category != null) {
      Set<Category> categories = new HashSet<Category>();
      // Names are split on commas with optional spaces around them, and names that are not
      // Category constants are skipped.
      for (String name : category.split(" *,\\ *")) {
        try {
          categories.add(Category.valueOf(name));
        } catch (IllegalArgumentException e) {
        }
      }
      ArrayList<AlbumObject> filtered = new ArrayList<AlbumObject>();
      for (AlbumObject ao : engine.currentObjects) {
        if (categories.contains(ao.getCategory())) {
          filtered.add(ao);
        }
      }
      localObjects = filtered.toArray(new AlbumObject[filtered.size()]);
    }
    if (exclude != null) {
      Set<Category> categories = new HashSet<Category>();
      for (String name : exclude.split(" *,\\ *")) {
        try {
          categories.add(Category.valueOf(name));
        } catch (IllegalArgumentException e) {
        }
      }
      ArrayList<AlbumObject> filtered = new ArrayList<AlbumObject>();
      for (AlbumObject ao : engine.currentObjects) {
        if (!categories.contains(ao.getCategory())) {
          filtered.add(ao);
        }
      }
      localObjects = filtered.toArray(new AlbumObject[filtered.size()]);
    }

    Template template = new Template(fileIterator.getContent());
    if (fileIterator.getAttributes().containsKey("start")) {
      // Explicit or relative indexing into the full list
      boolean relative = false;
      String s = parseAttributeValue(fileIterator.getAttribute("start"));
      int start;
      // A leading plus or a negative value makes start an offset from the current item rather than
      // an absolute index.
      if (s.startsWith("+")) {
        relative = true;
        start = Integer.parseInt(s.substring(1));
      } else {
        start = Integer.parseInt(s);
      }
      if (start < 0) {
        relative = true;
      }
      int count = Integer.parseInt(parseAttributeValue(fileIterator.getAttribute("count", String.valueOf(Integer.MAX_VALUE))));
      int step = Integer.parseInt(parseAttributeValue(fileIterator.getAttribute("step", "1")));

      if (relative) {
        Bindings bindings = getEngine().getBindings(ScriptContext.ENGINE_SCOPE);
        if (!bindings.containsKey("imageNum")) {
          throw new ElementException("Relative indexing in ja:fileiterator not allowed in this scope", fileIterator.getContent());
        }
        // imageNum in the bindings is one-based (set by handleIteration), hence the minus one: at
        // imageNum 5, start -1 gives index 3, the previous item, and +1 gives index 5, the next
        // one.
        int current = ((Integer) Primitive.unwrap(bindings.get("imageNum"))) - 1;
        start += current;
      }

      // Positions cut off below zero are taken out of the count: start -2 becomes 0 and a count of
      // 3 drops to 1.
      int oldStart = start;
      if (start < 0) {
        start = 0;
      }

      count -= Math.abs(start - oldStart);
      // The i >= 0 test stops a negative step at the front of the list; count-- runs only while i
      // is in range, so the count caps iterations.
      for (int i = start; i >= 0 && i < localObjects.length && count-- > 0; i += step) {
        handleIteration(i, template, buf, localObjects);
      }
    } else {
      // normal handling
      for (int i = imageNum; i < localObjects.length && i - imageNum < engine.currentRows * engine.getCols(); i++) {
        handleIteration(i, template, buf, localObjects);
      }
    }
    parseElements(fileIterator.getPostElement(), buf);
  }

  /**
   * Runs the body for one object inside two scopes: the object's variables, then an overlay adding
   * its one-based imageNum and the full list as files. They are exited in reverse order so
   * exitScope's identity check matches.
   */
  private void handleIteration(int i, Template template, StringBuilder buf, AlbumObject[] localObjects) throws ElementException, ScriptException {
    Scope locals = localObjects[i].getVars();
    Scope fix = new Scope(locals);
    fix.put("imageNum", Integer.valueOf(i + 1));
    fix.put("files", AlbumBean.toFileArray(localObjects));

    enterScope(locals);
    enterScope(fix);

    parseElements(template.toSection(fix), buf);

    exitScope(fix);
    exitScope(locals);
  }

  /**
   * Evaluates test once and compares it as text to each ja:case value; the first equal case is
   * expanded and the loop stops. ja:default is expanded only when reached, which means no earlier
   * case matched, and must be the last ja: element.
   */
  private void handleSwitch(Element switchElem, StringBuilder buf) throws ElementException {
    String testExpression = switchElem.getAttribute("test");
    if (testExpression == null) {
      throw new ElementException(Msg.get("scripting.missingTestAttibuteForJaSwitchElement"), switchElem.getContent());
    }
    // We have one action for each case
    try {
      String value = parseAttributeValue(testExpression);
      Element nextElem = Elements.getElementByName("ja:", switchElem.getContent(), true);
      while (nextElem != null) {
        if (nextElem.getName().equals("ja:case")) {
          String caseValue = nextElem.getAttribute("value");
          if (value.equals(caseValue)) {
            parseElements(nextElem.getContent(), buf);
            break;
          }
        } else if (nextElem.getName().equals("ja:default")) {
          Element e = Elements.getElementByName("ja:", nextElem.getPostElement(), true);
          if (e == null) {
            parseElements(nextElem.getContent(), buf);
          } else {
            throw new ElementException(Msg.get("scripting.JaDefaultNotLastInJaSwitch"), nextElem.getContent());
          }
        } else {
          // Only ja:case and ja:default may appear directly inside ja:switch.
          throw new ElementException(Msg.get("scripting.invalidElementForJaSwitch") + ": " + nextElem.getName(), nextElem.getContent());
        }
        nextElem = Elements.getElementByName("ja:", nextElem.getPostElement(), true);
      }
      parseElements(switchElem.getPostElement(), buf);
    } catch (Exception ex) {
      // getMessage may return null - use toString instead
      throw new ElementException(ex.toString(), switchElem.getContent());
    }
  }

  /**
   * Removes comment blocks between the JSP comment delimiters, wrapping the remaining text in
   * markers; e.g. a, comment, b gives a followed by a marker-wrapped b. An unterminated comment
   * drops everything from its start.
   */
  private static String stripJSPComments(String doc) {
    int cStart = doc.indexOf("<%--");
    if (cStart == -1) {
      return doc;
    } else {
      StringBuilder buf = new StringBuilder();
      do {
        buf.append(doc.substring(0, cStart));
        doc = doc.substring(cStart);
        int cEnd = doc.indexOf("--%>");
        if (cEnd == -1) {
          return buf.toString();
        }

        doc = magic + doc.substring(cEnd + 4) + magic;
        cStart = doc.indexOf("<%--");
      } while (cStart != -1);
      buf.append(doc);
      return buf.toString();
    }
  }

  /**
   * At least one of exists, test or category must be given; the results of those present are
   * OR-ed, and not inverts each test separately. A ja:else counts only if just whitespace or JSP
   * comments separate it from the ja:if.
   */
  private void handleIfElse(Element ifElem, StringBuilder buf) throws ElementException, ScriptException {
    String existTest = ifElem.getAttribute("exists");
    String testExpression = ifElem.getAttribute("test");
    String valueExpression = ifElem.getAttribute("value");
    String categoryTest = ifElem.getAttribute("category");
    String category = "";
    boolean not = ifElem.getAttributes().containsKey("not");
    if (existTest == null && testExpression == null && categoryTest == null) {
      throw new ElementException(Msg.get("scripting.missingAttibutesForJaIfElement"), ifElem.getContent());
    }

    Element elseElem = null;
    Element nextElem = Elements.getElementByName("ja:", ifElem.getPostElement(), true);
    if (nextElem != null && nextElem.getName().equals("ja:else")) {
      elseElem = nextElem;
      if (stripJSPComments(elseElem.getPreElement().toString()).trim().length() > 0) {
        throw new ElementException(Msg.get("scripting.elseNotFollowingIfError"), elseElem.getContent());
      }
    }
    try {
      if (categoryTest != null) {
        // The category test compares against the name of the fileCategory variable, or against the
        // empty string when that variable is not set.
        Category cat = (Category) getVar("fileCategory");
        if (cat != null) {
          category = cat.name();
        }
      }

      boolean val = ((existTest != null) && (not ? !exists(existTest) : exists(existTest)))
          || ((testExpression != null) && (not
          ? !equals(parseAttributeValue(testExpression), valueExpression)
          : equals(parseAttributeValue(testExpression), valueExpression)))
          || ((categoryTest != null) && (categoryTest.equals(category) != not));
      // When true, the body is expanded and the else body skipped by continuing after the else;
      // when false, the else body (if any) is expanded and parsing continues after it.
      if (val) {
        parseElements(ifElem.getContent(), buf);
        if (elseElem == null) {
          parseElements(ifElem.getPostElement(), buf);
        } else {
          parseElements(elseElem.getPostElement(), buf);
        }
      } else {
        if (elseElem == null) {
          parseElements(ifElem.getPostElement(), buf);
        } else {
          parseElements(elseElem.getContent(), buf);
          parseElements(elseElem.getPostElement(), buf);
        }
      }
    } catch (ElementException ex) {
      throw ex;
    } catch (OperationAbortedException ex) {
      throw ex;
    } catch (ScriptException ex) {
      throw ex;
    } catch (Exception ex) {
      // Any other failure is reported as an expression that did not yield a boolean.
      ex.printStackTrace(System.out);
      throw new ElementException(Msg.get("scripting.expressionNotEvaluatingToBooleanError") + testExpression + Msg.get("scripting.expressionNotEvaluatingToBooleanError2"), ifElem.getContent());
    }
  }

  /**
   * With an expected value the match is exact text equality; without one, the result is read as a
   * boolean where false, empty, 0 and null are false and any other text is true, e.g. test result
   * 0 fails unless value is 0.
   */
  private static boolean equals(String result, String value) {
    if (value != null) {
      return value.equals(result);
    } else {
      // Interpret as boolean
      switch (result) {
        case "false":
        case "":
        case "0":
        case "null":
          // these are false
          break;
        default:
          return true;
      }
      return false;
    }
  }

  /**
   * A variable exists when it is set and, for strings and string builders, non-empty; any other
   * non-null value counts, even Boolean false or zero.
   */
  private boolean exists(String name) {
    Object val = getVar(name);
    if (val == null) {
      return false;
    }
    if (val instanceof String || val instanceof StringBuilder) {
      return val.toString().length() > 0;
    }
    return true;

  }

  private Object getVar(String name) {
    return ScriptEnginePool.getVar(name, getEngine());
  }

  /**
   * The body is copied verbatim without expanding its elements.
   */
  private void handleIgnore(Element elem, StringBuilder buf) throws ElementException, ScriptException {
    buf.append(elem.getContent());
    parseElements(elem.getPostElement(), buf);
  }

  /**
   * Evaluates each non-null attribute value and writes the result back into the given map itself,
   * returning that same map.
   */
  private Map<String, String> parseValues(Map<String, String> attributes) throws ElementException, ScriptException {
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      if (e.getValue() != null) {
        e.setValue(parseAttributeValue(e.getValue()));
      }
    }
    return attributes;
  }

  /**
   * Resolves the page attribute, expands that file as a template whose variables are the evaluated
   * attributes, and appends the output. If the file is not found the element's own body is
   * expanded as fallback; on a read error the body is copied raw.
   */
  private void handleInclude(Element elem, StringBuilder buf) throws ElementException, ScriptException {
    Map<String, String> attrs = parseValues(elem.getAttributes());
    String page = attrs.get("page");
    if (page == null) {
      throw new ElementException(Msg.get("scripting.missingPageAttributeForJaIncludeElementError"), elem.getContent());
    }
    File f = new File(page);
    boolean once = attrs.containsKey("once");
    boolean root = attrs.containsKey("root");
    // With once, a page whose absolute path (resolved against the working directory before the
    // lookup below) was already recorded is skipped.
    if (once && includedPages.contains(f.getAbsolutePath())) {
      parseElements(elem.getPostElement(), buf);
      return;
    }
    includedPages.add(f.getAbsolutePath());
    // Relative pages are resolved against the root image directory when root is given, otherwise
    // against the image directory, then the skin directory, then the program's includes directory,
    // taking the first that exists.
    if (!f.isAbsolute()) {
      if (root) {
        File curdir = (File) getVar("rootImageDirectory");
        if (curdir != null) {
          f = new File(curdir, page);
        }
      } else {
        // First look in image directory
        File curdir = (File) getVar("imageDirectory");
        if (curdir != null) {
          f = new File(curdir, page);
        }
        if (!f.exists()) {
          // Then look in skin directory
          curdir = (File) getVar("skinDirectory");
          if (curdir != null) {
            f = new File(curdir, page);
            if (!f.exists()) {
              // And finally look in the program's includes directory
              curdir = new File(Config.getConfig().progDir, "includes");
              f = new File(curdir, page);
            }
          }
        }
      }
    }

    try {
      if (f.exists()) {
        Template t = new Template(f);
        String res = parseElements(t, new Scope(attrs));
        buf.append(res);
      } else {
        parseElements(elem.getContent(), buf);
      }
    } catch (IOException ex) {
      buf.append(elem.getContent());
    }

    parseElements(elem.getPostElement(), buf);
  }

  /**
   * Output printed by the script to out comes first, followed by the value the expression returns.
   */
  private void handleEval(Element evalElem, StringBuilder buf) throws ElementException, ScriptException {
    StringWriter sw = new StringWriter();
    String result = eval(evalElem.getContent(), sw);
    buf.append(sw.toString());
    buf.append(result);
    parseElements(evalElem.getPostElement(), buf);
  }

  /**
   * Inserts injection code for the given page type only when widget injection is enabled;
   * otherwise the element produces nothing.
   */
  private void handleWidget(Element elem, StringBuilder buf) throws ElementException, ScriptException {
    if (engine.isWidgetInjection()) {
      Map<String, String> attrs = parseValues(elem.getAttributes());
      String pageType = attrs.get("pageType");
      if (pageType == null) {
        throw new ElementException(Msg.get("scripting.missingPageTypeAttributeForJaWidgetElementError"), elem.getContent());
      }

      String rootPath = (String) getEngine().get("rootPath");
      String injectionCode = engine.getWidgetInjectionCode(pageType, rootPath);
      buf.append(injectionCode);
    }
    parseElements(elem.getPostElement(), buf);
  }

  private String upperInitial(String s) {
    return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Calls the public no-argument getter for a property, trying getName before isName; when neither
   * exists the error from the get lookup is thrown.
   */
  private Object invokeGetter(Object bean, String name)
      throws SecurityException, NoSuchMethodException, InvocationTargetException,
      IllegalArgumentException, IllegalAccessException {
    Class<?> beanClass = bean.getClass();
    Method m = null;
    try {
      m = beanClass.getMethod("get" + upperInitial(name), (Class[]) null);
    } catch (NoSuchMethodException ex) {
      try {
        m = beanClass.getMethod("is" + upperInitial(name), (Class[]) null);
      } catch (NoSuchMethodException nestedEx) {
        throw ex;
      }
    }
    return m.invoke(bean, (Object[]) null);
  }

  /**
   * Resolves the expression without running a script. For a dotted path such as a.b.c, a is looked
   * up as a variable and each later part is taken as a map key or a bean property, a null along
   * the way stays null. Without a dot, a public field of engine.using is tried before the variable
   * of that name.
   */
  private void handleExpressionLanguage(Element exprElem, StringBuilder buf) throws ElementException, ScriptException {
    try {
      String expr = exprElem.getContent().toString();
      Object o = null;
      if (expr.indexOf('.') != -1) {
        // Resolve dotted names through resource bundles, maps or bean getters
        StringTokenizer tokens = new StringTokenizer(expr, ".");
        String token = tokens.nextToken();
        String next = tokens.nextToken();
        o = getVar(token);
        // For a resource bundle the whole rest after the first dot is the key, so texts.menu.home
        // looks up menu.home.
        if (o instanceof SmartResourceBundle) {
          String key = expr.substring(expr.indexOf('.') + 1);
          buf.append(((SmartResourceBundle) o).getString(key));
          o = null;
        } else {
          while (true) {
            if (o instanceof Map) {
              o = ((Map<?, ?>) o).get(next);
            } else if (o != null) {
              o = invokeGetter(o, next);
            }
            if (tokens.hasMoreTokens()) {
              next = tokens.nextToken();
            } else {
              break;
            }
          }
        }
      } else if (engine.using != null) {
        try {
          Field f = engine.using.getClass().getField(expr);
          o = f.get(engine.using);
        } catch (NoSuchFieldException ex) {
          o = getVar(expr);
        }
      } else {
        o = getVar(expr);
      }
      if (o != null) {
        // Whole-number doubles print without a fraction, so 3.0 appears as 3.
        if (o instanceof Double) {
          double d = (Double) o;
          if (d == (long) d) {
            o = (long) d;
          }
        }
        buf.append(o.toString());
      }
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ElementException(ex.toString());
    }
    parseElements(exprElem.getPostElement(), buf);
  }

  private void handleScriptlet(Element scriptlet, StringBuilder buf) throws ElementException, ScriptException {
    // Definition scriptlets are keyed by the hash of their text, so an identical definition met
    // again (e.g. in a repeated include) is skipped.
    if (scriptlet.isDefinitionScriptlet()) {
      // check if evaluated
      Integer contentHash = new Integer(scriptlet.getContent().hashCode());
      if (evaluatedDefinitions.contains(contentHash)) {
        parseElements(scriptlet.getPostElement(), buf);
        return; // Ignore this section
      }
      evaluatedDefinitions.add(contentHash);
    }
    StringWriter sw = new StringWriter();
    String result = eval(scriptlet.getContent(), sw);
    buf.append(sw.toString());
    // Output printed to out is always kept; the returned value is shown only for eval scriptlets.
    if (scriptlet.isEvalScriptlet()) {
      buf.append(result);
    }
    parseElements(scriptlet.getPostElement(), buf);
  }

  /**
   * Evaluates an attribute value that may hold one scriptlet or one expression; text without
   * either is returned as is. Text around a scriptlet is kept literally, without expanding further
   * elements.
   */
  private String parseAttributeValue(String s) throws ElementException, ScriptException {
    StringWriter sw = new StringWriter();
    StringBuilder buf = new StringBuilder();
    Element scriptlet = Elements.getScriptlet(new Section(s));
    if (scriptlet == null) {
      scriptlet = Elements.getExpressionLanguage(new Section(s));
      if (scriptlet == null) {
        return s;
      }
      buf.append(scriptlet.getPreElement());
      handleExpressionLanguage(scriptlet, buf);
      // The rest is parsed as a section, whose line markers have no place in a value
      return buf.toString().replace(magicString, "");
    }
    buf.append(scriptlet.getPreElement());
    String result = eval(scriptlet.getContent(), sw);
    buf.append(sw.toString());
    if (scriptlet.isEvalScriptlet()) {
      buf.append(result);
    }
    buf.append(scriptlet.getPostElement());
    return buf.toString();
  }

  private static ScriptException addExceptionContext(ScriptException original, Section context) {
    if (original.getFileName() != null) {
      return original;
    }

    int lineNumber = original.getLineNumber();
    if (lineNumber == -1 || lineNumber == 1) {
      lineNumber = 0;
    }

    ScriptException contextAdded = new ScriptException(
        original.getMessage(),
        context.getSourceFile() != null ? context.getSourceFile().getName() : null,
        context.getSourceLineNumber(0) + lineNumber);
    return contextAdded;
  }

  /**
   * Redirects the engine's out binding to the given writer for the duration of the script,
   * restoring the previous writer afterwards when there was one.
   */
  private String eval(Section expr, Writer writer) throws ScriptException {
    PrintWriter out = new PrintWriter(writer);
    PrintWriter oldOut = null;

    try {
      oldOut = (PrintWriter) getEngine().get("out");
      getEngine().put("out", out);
      Object o = engine.doProcessExpression(expr.toString(), getEngine());

      out.flush();

      // Prevent large doubles to get printed as 1.2345E10
      if (o instanceof Double) {
        double d = (Double) o;
        if (d == (long) d) {
          o = (long) d;
        }
      }
      return (o != null) ? o.toString() : "";
    } catch (ScriptException ex) {
      if (expr.getSourceFile() != null) {
        throw new se.dradedex.util.ScriptException(
            ex,
            expr.getSourceFile(),
            expr.getSourceLineNumber(0) + ex.getLineNumber() - 1);
      } else {
        throw ex;
      }
    } finally {
      if (oldOut != null) {
        getEngine().put("out", oldOut);
      }
    }
  }

  /**
   * Drops lines that contained a marker and are blank once markers are removed; blank lines
   * without markers stay. All kept lines end with CRLF.
   */
  private String removeEmptyLines(String res) {
    StringBuilder buf = new StringBuilder();
    Scanner sc = new Scanner(res);
    while (sc.hasNextLine()) {
      String line = sc.nextLine();
      if (line.indexOf(magic) != -1) {
        line = line.replace(magicString, "");
        if (line.trim().length() == 0) {
          continue;
        }
      }
      buf.append(line).append("\r\n");
    }
    return buf.toString();
  }

  /**
   * Expands the body inside the folder scope set through setCurrentFolderScope, then continues
   * after the element outside it.
   */
  private void handleEnter(Element elem, StringBuilder buf) throws ElementException, ScriptException {
    enterScope(currentFolderScope);
    parseElements(elem.getContent(), buf);
    exitScope(currentFolderScope);
    parseElements(elem.getPostElement(), buf);
  }
}
