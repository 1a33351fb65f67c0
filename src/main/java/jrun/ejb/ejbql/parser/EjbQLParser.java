/*
 * Turns an entity's EJB QL statement into an EjbQLQuery. parse finds the query by method name, and
 * parseQuery splits its text into tokens, keeping each token's start offset in positions. The
 * descent then reads those tokens through the shared cursor pos. Conditions go from condition (OR)
 * through conditionTerm (AND), conditionFactor (NOT, parentheses) and simpleCondition down to
 * arithmetic, term, factor, primary and literal, each building left-associative Operation nodes.
 * resolve looks paths up among the declarations already added to the query. error reads pos for
 * its column, so the cursor must stand on the offending token when it is called.
 */
package jrun.ejb.ejbql.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.ejb.ejbql.AbstractSchemaName;
import jrun.ejb.ejbql.BooleanLiteral;
import jrun.ejb.ejbql.Cmp20EjbCmrField;
import jrun.ejb.ejbql.CmpField;
import jrun.ejb.ejbql.CollectionIdentificationVar;
import jrun.ejb.ejbql.EjbQLParseException;
import jrun.ejb.ejbql.EjbQLQuery;
import jrun.ejb.ejbql.Expression;
import jrun.ejb.ejbql.IdentificationVar;
import jrun.ejb.ejbql.IdentifierInfo;
import jrun.ejb.ejbql.InputParameter;
import jrun.ejb.ejbql.NavigationExpression;
import jrun.ejb.ejbql.Operation;
import jrun.ejb.ejbql.SymbolTable;
import jrun.ejb.ejbql.ValueLiteral;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;

import solberel.util.RB;

/**
 * Recursive descent parser of the EJB QL of EJB 2.0 (chapter 11): SELECT [DISTINCT] OBJECT(v) or
 * a path, FROM range and collection member declarations, WHERE with AND, OR, NOT, comparisons,
 * arithmetic, BETWEEN, IN, LIKE ... ESCAPE, IS [NOT] NULL, IS [NOT] EMPTY, MEMBER OF and the
 * string and arithmetic functions. Paths are resolved against the abstract schemas of the
 * {@link SymbolTable}; a path that does not resolve is kept for the ValidatingVisitor to report.
 * A syntax error throws EjbQLParseException.
 */
public class EjbQLParser
{
   /**
    * Only read as functions in primary when the next token is "("; the match ignores case.
    */
   private static final String[] FUNCTIONS = {"CONCAT", "SUBSTRING", "LOCATE", "LENGTH", "ABS", "SQRT"};

   private SymbolTable symbolTable;
   private EjbQLQuery query;
   private String text;
   /**
    * Token texts in statement order; positions holds each one's start offset at the same index.
    */
   private List tokens = new ArrayList();
   private List positions = new ArrayList();
   /**
    * Index of the next unread token, moved by accept, expect, next and identifier and reset when
    * conditionFactor backtracks.
    */
   private int pos;

   /**
    * Parses the EJB QL of the entity's query for the method.
    *
    * @throws EjbQLParseException if the entity has no query for the method, or on a syntax error.
    */
   public static EjbQLQuery parse(SymbolTable symbolTable, EntityMetaData entity, String queryMethod)
      throws EjbQLParseException
   {
      // The first query whose method name equals queryMethod exactly is parsed; parameter types
      // are not compared.
      for (Iterator iter = entity.getQueries(); iter.hasNext(); ) {
         QueryMetaData query = (QueryMetaData) iter.next();
         if (query.getQueryMethodMetaData().getMethodName().equals(queryMethod)) {
            return new EjbQLParser(symbolTable, new EjbQLQuery(query, entity)).parseQuery();
         }
      }
      // Reached when no query matches, including when the entity has none.
      throw new EjbQLParseException(RB.getString(EjbQLParser.class, "EjbQLParser.NoQuery", queryMethod, entity.getEJBName()));
   }

   private EjbQLParser(SymbolTable symbolTable, EjbQLQuery query) {
      this.symbolTable = symbolTable;
      this.query = query;
      this.text = query.getQueryMetaData().getEJBQL();
   }

   private EjbQLQuery parseQuery() throws EjbQLParseException {
      if (text == null) {
         // No tokens exist yet, so error reports column 0.
         throw error("The query has no EJB QL statement");
      }
      tokenize();
      expect("SELECT");
      query.setDistinct(accept("DISTINCT"));
      boolean object = accept("OBJECT");
      List selectPath;
      if (object) {
         expect("(");
         selectPath = new ArrayList();
         // A single name, so resolve returns the declared variable itself rather than a
         // navigation.
         selectPath.add(identifier());
         expect(")");
      } else {
         selectPath = path();
      }
      expect("FROM");
      do {
         declaration();
      } while (accept(","));
      // Resolved only after FROM because resolve looks names up among the declarations just added;
      // resolving before would leave every path unresolved.
      query.setSelect(resolve(selectPath), object);
      if (accept("WHERE")) {
         query.setWhere(condition());
      }
      // A leftover token, such as anything after a complete WHERE condition, is an error at that
      // token.
      if (pos < tokens.size()) {
         throw error("Unexpected '" + peek() + "'");
      }
      return query;
   }

   //--Declarations and paths

   private void declaration() throws EjbQLParseException {
      IdentificationVar var;
      // Collection member declaration IN(path) [AS] var; a single declared name resolves to an
      // IdentificationVar and is rejected, while an unresolved path still yields a
      // NavigationExpression and passes.
      if (accept("IN")) {
         expect("(");
         List names = path();
         expect(")");
         accept("AS");
         Expression collection = resolve(names);
         if (!(collection instanceof NavigationExpression)) {
            throw error("IN needs a collection valued path, found '" + join(names) + "'");
         }
         var = new CollectionIdentificationVar(identifier(), (NavigationExpression) collection);
      } else {
         String schema = identifier();
         accept("AS");
         var = new IdentificationVar(identifier(), new AbstractSchemaName(schema, symbolTable.getEntityMetaData(schema)));
      }
      // The check ignores case, so a variable named "select" is rejected.
      if (isKeyword(var.getName())) {
         throw error("'" + var.getName() + "' is a reserved word");
      }
      // Added in order, so IN(o.lineItems) l resolves only if o was declared before it.
      query.getDeclarations().add(var);
   }

   /** identifier ('.' identifier)* */
   private List path() throws EjbQLParseException {
      List names = new ArrayList();
      names.add(identifier());
      while (accept(".")) {
         names.add(identifier());
      }
      return names;
   }

   /**
    * The identification variable for a single name, else a NavigationExpression whose steps
    * are the CMP and CMR fields the names resolve to, up to the first one that does not.
    */
   private Expression resolve(List names) {
      // Looked up among the declarations added so far; null if the first name is not declared.
      IdentificationVar root = query.getDeclaration((String) names.get(0));
      if (root != null && names.size() == 1) {
         return root;
      }
      // The expression keeps the dotted text, e.g. ["o", "customer"] gives "o.customer".
      NavigationExpression navigation = new NavigationExpression(join(names), root);
      if (root == null) {
         // An undeclared first name has no steps and no scope.
         navigation.setUnresolved((String) names.get(0), null);
         return navigation;
      }
      AbstractSchemaName schema = root.isCollectionIdentVar()
         ? ((CollectionIdentificationVar) root).getAbstractSchemaName() : root.getAbstractSchemaName();
      // The schema in which the next name is looked up; null when there is none.
      String scope = schema == null ? null : schema.getName();
      for (int i = 1; i < names.size(); i++) {
         String name = (String) names.get(i);
         IdentifierInfo info = scope == null ? new IdentifierInfo(name) : symbolTable.getIdentifierInfo(name, scope);
         // Type 1 becomes a CmpField and clears the scope, so a later name is built without one.
         // Types 2 and 3 become a CMR step whose scope takes the next name. Any other stops the
         // walk, recording the name and scope. For o.customer.name with customer of type 2 and
         // name of type 1, the result has two steps.
         if (info.getIdType() == 1) {
            navigation.addStep(new CmpField(name, (EntityMetaData) info.getMetaData()));
            scope = null;
         } else if (info.getIdType() == 2 || info.getIdType() == 3) {
            navigation.addStep(new Cmp20EjbCmrField(name, (EJBRelationshipRoleMetaData) info.getMetaData()));
            scope = info.getScope();
         } else {
            navigation.setUnresolved(name, scope);
            // Names after the unresolved one are not stepped.
            break;
         }
      }
      return navigation;
   }

   //--Conditions

   private Expression condition() throws EjbQLParseException {
      // OR binds loosest and groups left: a OR b OR c gives OR(OR(a, b), c).
      Expression left = conditionTerm();
      while (accept("OR")) {
         left = new Operation("OR", new Expression[] {left, conditionTerm()});
      }
      return left;
   }

   private Expression conditionTerm() throws EjbQLParseException {
      Expression left = conditionFactor();
      // AND binds tighter than OR: a OR b AND c gives OR(a, AND(b, c)).
      while (accept("AND")) {
         left = new Operation("AND", new Expression[] {left, conditionFactor()});
      }
      return left;
   }

   private Expression conditionFactor() throws EjbQLParseException {
      if (accept("NOT")) {
         // Recursive, so NOT NOT x nests two NOT operations.
         return new Operation("NOT", new Expression[] {conditionFactor()});
      }
      if (peekIs("(")) {
         // a parenthesized condition, unless an arithmetic expression in parentheses starts a
         // comparison
         int start = pos;
         // Tries the parentheses as a condition; any parse error is swallowed and the cursor
         // reset. For (a + b) > 3 the inner simpleCondition finds ")" instead of a comparison and
         // throws, so primary then reads (a + b) as arithmetic. For (x = 1) AND y = 2 the inner
         // condition succeeds and AND is no comparison, so it is kept.
         try {
            pos++;
            Expression inner = condition();
            expect(")");
            if (!isComparisonNext()) {
               return inner;
            }
         } catch (EjbQLParseException e) {
         }
         pos = start;
      }
      return simpleCondition();
   }

   private boolean isComparisonNext() {
      String next = peek();
      // The first character covers =, <, >, <=, >=, <> and the arithmetic operators that would
      // continue an arithmetic expression.
      return next != null && ("=<>+-*/".indexOf(next.charAt(0)) >= 0 || isWord(next, "BETWEEN")
         || isWord(next, "LIKE") || isWord(next, "IN") || isWord(next, "IS") || isWord(next, "MEMBER"));
   }

   private Expression simpleCondition() throws EjbQLParseException {
      // The left operand may be any arithmetic expression, including a path such as o.name.
      Expression left = arithmetic();
      if (accept("IS")) {
         // The NOT is folded into the name, so IS NOT NULL becomes the operation "NOT IS NULL".
         String not = accept("NOT") ? "NOT " : "";
         if (accept("EMPTY")) {
            return new Operation(not + "IS EMPTY", new Expression[] {left});
         }
         expect("NULL");
         return new Operation(not + "IS NULL", new Expression[] {left});
      }
      String not = accept("NOT") ? "NOT " : "";
      if (accept("BETWEEN")) {
         Expression low = arithmetic();
         // arithmetic never consumes AND, so a BETWEEN 1 AND 5 AND b = 2 gives AND(BETWEEN(a, 1,
         // 5), =(b, 2)).
         expect("AND");
         return new Operation(not + "BETWEEN", new Expression[] {left, low, arithmetic()});
      }
      if (accept("IN")) {
         expect("(");
         List items = new ArrayList();
         // The operands are the left expression followed by literals only: x IN ('A', 'B') gives
         // [x, 'A', 'B'].
         items.add(left);
         do {
            items.add(literal());
         } while (accept(","));
         expect(")");
         return new Operation(not + "IN", (Expression[]) items.toArray(new Expression[items.size()]));
      }
      if (accept("LIKE")) {
         // The pattern is an input parameter, read by primary, or a literal; an ESCAPE literal
         // becomes a third operand.
         Expression pattern = peekIs("?") ? primary() : literal();
         if (accept("ESCAPE")) {
            return new Operation(not + "LIKE", new Expression[] {left, pattern, literal()});
         }
         return new Operation(not + "LIKE", new Expression[] {left, pattern});
      }
      if (accept("MEMBER")) {
         // OF may be left out; the right side must be a path.
         accept("OF");
         return new Operation(not + "MEMBER OF", new Expression[] {left, resolve(path())});
      }
      // A NOT was read but none of the operators that take it followed.
      if (not.length() > 0) {
         throw error("Expected BETWEEN, IN, LIKE or MEMBER after NOT, found '" + peek() + "'");
      }
      String op = peek();
      // The tokenizer keeps <=, >= and <> as one token, so they are compared whole.
      if ("=".equals(op) || "<>".equals(op) || "<".equals(op) || ">".equals(op) || "<=".equals(op) || ">=".equals(op)) {
         pos++;
         return new Operation(op, new Expression[] {left, arithmetic()});
      }
      throw error("Expected a comparison, found '" + (op == null ? "end of statement" : op) + "'");
   }

   //--Arithmetic and string expressions

   private Expression arithmetic() throws EjbQLParseException {
      Expression left = term();
      // Groups left: a - b - c gives -(-(a, b), c).
      while (peekIs("+") || peekIs("-")) {
         String op = next();
         left = new Operation(op, new Expression[] {left, term()});
      }
      return left;
   }

   private Expression term() throws EjbQLParseException {
      Expression left = factor();
      // Binds tighter than + and -: a + b * c gives +(a, *(b, c)).
      while (peekIs("*") || peekIs("/")) {
         String op = next();
         left = new Operation(op, new Expression[] {left, factor()});
      }
      return left;
   }

   private Expression factor() throws EjbQLParseException {
      // Unary minus becomes NEGATE, so -5 here is NEGATE(5), unlike literal where the sign is
      // folded into the number; a leading plus is dropped.
      if (accept("-")) {
         return new Operation("NEGATE", new Expression[] {factor()});
      }
      accept("+");
      return primary();
   }

   private Expression primary() throws EjbQLParseException {
      String token = peek();
      if (token == null) {
         throw error("Unexpected end of statement");
      }
      // Only arithmetic in parentheses here; parenthesized conditions are handled in
      // conditionFactor.
      if (accept("(")) {
         Expression inner = arithmetic();
         expect(")");
         return inner;
      }
      if (accept("?")) {
         String index = next();
         // The number is its own token, so ?1 arrives as "?" and "1", and ?1.5 is rejected by the
         // dot check.
         if (index == null || !Character.isDigit(index.charAt(0)) || index.indexOf('.') >= 0) {
            throw error("Expected a parameter number after ?");
         }
         return new InputParameter(Integer.parseInt(index), query);
      }
      for (int i = 0; i < FUNCTIONS.length; i++) {
         if (isWord(token, FUNCTIONS[i]) && "(".equals(peek(1))) {
            // Skips the function name and its "(".
            pos += 2;
            List args = new ArrayList();
            do {
               // Arguments are arithmetic expressions; how many there are is not checked here.
               args.add(arithmetic());
            } while (accept(","));
            expect(")");
            return new Operation(FUNCTIONS[i], (Expression[]) args.toArray(new Expression[args.size()]));
         }
      }
      // Strings, numbers, TRUE and FALSE go to literal; anything else must be a path.
      if (token.charAt(0) == '\'' || Character.isDigit(token.charAt(0)) || isWord(token, "TRUE") || isWord(token, "FALSE")) {
         return literal();
      }
      return resolve(path());
   }

   private Expression literal() throws EjbQLParseException {
      String token = next();
      if (token == null) {
         throw error("Expected a literal, found end of statement");
      }
      if (token.charAt(0) == '\'') {
         // Strips the quotes and turns a doubled quote into one: 'it''s' gives it's.
         return new ValueLiteral(token.substring(1, token.length() - 1).replace("''", "'"));
      }
      if (isWord(token, "TRUE") || isWord(token, "FALSE")) {
         return new BooleanLiteral(isWord(token, "TRUE"));
      }
      // A "-" token right before a number makes it negative, as in IN (-7).
      boolean negative = "-".equals(token);
      if (negative) {
         token = next();
      }
      if (token != null && Character.isDigit(token.charAt(0))) {
         // A trailing type suffix is dropped: 10L gives 10.
         String digits = token.replaceAll("[lLfFdD]$", "");
         try {
            // No dot and no E gives a Long, else a BigDecimal: 2.5 and 1E3 become BigDecimals. A
            // negated number always becomes a BigDecimal, so -7 gives BigDecimal -7, not Long.
            Number number = digits.indexOf('.') < 0 && digits.toUpperCase().indexOf('E') < 0
               ? (Number) Long.valueOf(digits) : (Number) new BigDecimal(digits);
            return new ValueLiteral(negative ? (Number) new BigDecimal(number.toString()).negate() : number);
         } catch (NumberFormatException e) {
         }
      }
      // Steps back over the token just read so the column is its start.
      pos--;
      throw error("Expected a literal, found '" + token + "'");
   }

   //--Tokens

   private static final String[] KEYWORDS = {"SELECT", "FROM", "WHERE", "DISTINCT", "OBJECT", "NULL",
      "TRUE", "FALSE", "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "AS", "UNKNOWN", "EMPTY", "MEMBER",
      "OF", "IS", "ESCAPE"};

   private static boolean isKeyword(String word) {
      for (int i = 0; i < KEYWORDS.length; i++) {
         if (KEYWORDS[i].equalsIgnoreCase(word)) {
            return true;
         }
      }
      return false;
   }

   private void tokenize() throws EjbQLParseException {
      int i = 0;
      int n = text.length();
      while (i < n) {
         char c = text.charAt(i);
         int start = i;
         if (Character.isWhitespace(c)) {
            i++;
            continue;
         }
         // Identifiers, keywords and function names are one token kind; isWord tells them apart
         // later.
         if (Character.isJavaIdentifierStart(c)) {
            while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
               i++;
            }
         } else if (Character.isDigit(c)) {
            // A number runs over letters, digits, dots, and + or - right after an E: 1.5e-3 is one
            // token, while 2+3 splits at the plus.
            while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.'
                   || ((text.charAt(i) == '+' || text.charAt(i) == '-') && Character.toUpperCase(text.charAt(i - 1)) == 'E'))) {
               i++;
            }
         } else if (c == '\'') {
            i++;
            while (true) {
               if (i >= n) {
                  // Points pos at a fresh positions entry so error reports the column of the
                  // opening quote.
                  pos = tokens.size();
                  positions.add(new Integer(start));
                  throw error("Unterminated string literal");
               }
               if (text.charAt(i) == '\'') {
                  // A doubled quote is an escaped quote inside the literal, not its end.
                  if (i + 1 < n && text.charAt(i + 1) == '\'') {
                     i += 2;
                     continue;
                  }
                  i++;
                  break;
               }
               i++;
            }
         } else if ((c == '<' || c == '>') && i + 1 < n && (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>'))) {
            i += 2;
         } else if ("=<>+-*/(),.?".indexOf(c) >= 0) {
            i++;
         } else {
            // As with an unterminated string, the column is that of the character, e.g. a
            // semicolon.
            pos = tokens.size();
            positions.add(new Integer(start));
            throw error("Unexpected character '" + c + "'");
         }
         tokens.add(text.substring(start, i));
         positions.add(new Integer(start));
      }
   }

   private String peek() {
      return peek(0);
   }

   private String peek(int ahead) {
      // Gives null past the end instead of failing; callers treat null as end of statement.
      return pos + ahead < tokens.size() ? (String) tokens.get(pos + ahead) : null;
   }

   private String next() {
      return pos < tokens.size() ? (String) tokens.get(pos++) : null;
   }

   private static boolean isWord(String token, String word) {
      // Ignores case, so select matches SELECT; punctuation tokens are compared the same way.
      return token != null && token.equalsIgnoreCase(word);
   }

   private boolean peekIs(String token) {
      return isWord(peek(), token);
   }

   private boolean accept(String token) {
      if (peekIs(token)) {
         pos++;
         return true;
      }
      return false;
   }

   private void expect(String token) throws EjbQLParseException {
      if (!accept(token)) {
         throw error("Expected " + token + ", found '" + (peek() == null ? "end of statement" : peek()) + "'");
      }
   }

   private String identifier() throws EjbQLParseException {
      String token = peek();
      // Only the first character is checked, so a keyword such as FROM passes as an identifier
      // here.
      if (token == null || !Character.isJavaIdentifierStart(token.charAt(0))) {
         throw error("Expected an identifier, found '" + (token == null ? "end of statement" : token) + "'");
      }
      pos++;
      return token;
   }

   private static String join(List names) {
      StringBuffer buffer = new StringBuffer();
      for (Iterator iter = names.iterator(); iter.hasNext(); ) {
         buffer.append(iter.next()).append(iter.hasNext() ? "." : "");
      }
      return buffer.toString();
   }

   /** A syntax error at the current token, with the query's statement and method. */
   private EjbQLParseException error(String message) {
      // One-based column of the current token's start; past the last token it is one after the
      // text, e.g. SELECT alone reports FROM missing at column 7.
      int column = pos < positions.size() ? ((Integer) positions.get(pos)).intValue() + 1 : (text == null ? 0 : text.length() + 1);
      return new EjbQLParseException(new Exception("Syntax error at column " + column + ": " + message), query);
   }
}
