/*
 * Builds the SQL text in two phases that share the from, joins, aliases and out fields. First
 * generate() gives every declared variable a table alias, and joins each IN(...) collection
 * variable through the relation table of its CMR field. Then it visits the WHERE tree; the visit
 * methods write SQL into out and can add more tables and joins while they resolve paths. Because
 * of this, the FROM list and the join list are complete only after the visit, so the statement is
 * put together last. init(query) has to run before generate().
 */
package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * Turns a validated query into one SQL SELECT over the CMP 2.0 tables: an entity's table is
 * named after its abstract schema name, with a column per CMP field and, per single valued CMR
 * field, the related entity's primary key in a column named after the field (field_pkfield for
 * a compound key); a collection valued CMR field lives in the table schema_field holding the
 * owner's primary key columns and the related keys. Identifiers are quoted. Input parameters
 * become "?", their numbers kept in order in {@link #getParameterIndexes()}. An OBJECT select
 * gives the primary key columns of the variable.
 */
public class SQLGenerator
   extends GeneratorVisitor
{
   /**
    * Holds only the rendered WHERE condition; the select columns are built as lists and never pass
    * through this buffer.
    */
   private StringBuffer out;
   /**
    * Entries are quoted table names followed by their alias, in the order they were added.
    */
   private List from;
   private List joins;
   /**
    * Has two kinds of keys in one map: an IdentificationVar maps to the alias of its table, and a
    * String path prefix such as "o.customer" maps to the alias of the table that prefix was joined
    * to.
    */
   private Map aliases;
   /**
    * One entry is added each time a "?" is written, so repeated or re-visited parameters appear
    * more than once.
    */
   private List parameterIndexes;
   /**
    * Numbers the EXISTS subqueries as s0, s1, and so on; generate() does not reset it.
    */
   private int subqueries;

   public static String quote(String identifier) {
      return "\"" + identifier + "\"";
   }

   public static String getTableName(EntityMetaData entity) {
      return entity.getAbstractSchemaName();
   }

   /** The table of the entity's collection valued CMR field. */
   public static String getRelationTableName(EntityMetaData owner, String cmrFieldName) {
      // For example, owner schema Order and field lines give the table Order_lines.
      return owner.getAbstractSchemaName() + "_" + cmrFieldName;
   }

   /**
    * The order comes from getPrimaryKeyFields(); join() and the subqueries pair columns by
    * position, so both sides must use this same order.
    */
   public static List getKeyColumns(EntityMetaData entity) {
      List columns = new ArrayList();
      for (Iterator iter = entity.getPrimaryKeyFields(); iter.hasNext(); ) {
         columns.add(((CMPFieldMetaData) iter.next()).getName());
      }
      return columns;
   }

   /** The columns holding the key of the target of a CMR field. */
   public static List getReferenceColumns(String cmrFieldName, EntityMetaData target) {
      List keys = getKeyColumns(target);
      List columns = new ArrayList();
      for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
         // A single key gives one column named after the field alone, such as customer. A compound
         // key (region, no) gives customer_region and customer_no.
         columns.add(keys.size() == 1 ? cmrFieldName : cmrFieldName + "_" + iter.next());
         if (keys.size() == 1) {
            break;
         }
      }
      return columns;
   }

   /** The input parameter numbers, in the order of the "?" of the SQL. */
   public List getParameterIndexes() {
      // Null until generate() has run.
      return parameterIndexes;
   }

   /**
    * @return the SQL text.
    */
   public Object generate() throws Exception {
      // Starts fresh on every call, before any alias is made, because alias numbers come from the
      // size of from.
      from = new ArrayList();
      joins = new ArrayList();
      aliases = new HashMap();
      parameterIndexes = new ArrayList();
      for (Iterator iter = query.getDeclarations().iterator(); iter.hasNext(); ) {
         IdentificationVar var = (IdentificationVar) iter.next();
         if (var.isCollectionIdentVar()) {
            NavigationExpression path = ((CollectionIdentificationVar) var).getNavigationExpression();
            // This runs before the relation(path) argument below, so the member table gets the
            // lower alias. For FROM Order o, IN(o.lines) l, o gets t0, the member table t1 and the
            // relation table r2. The joins are r2 owner key = t0 key and r2 reference column = t1
            // key.
            String member = table(((CmrField) path.getLastExpression()).getSinkEntityMetaData());
            join(relation(path), getReferenceColumns(path.getLastExpression().toString(), var.getEntityMetaData()),
               member, getKeyColumns(var.getEntityMetaData()));
            aliases.put(var, member);
         } else {
            // Every plain variable gets its own alias, even when two variables range over the same
            // schema.
            aliases.put(var, table(var.getEntityMetaData()));
         }
      }

      out = new StringBuffer();
      Expression select = query.getSelect();
      // A variable selects its key columns. Any other select is cast to a path and gives its CMP
      // column or the columns its CMR field holds.
      List columns = select instanceof IdentificationVar
         ? qualify(alias((IdentificationVar) select), getKeyColumns(((IdentificationVar) select).getEntityMetaData()))
         : columns((NavigationExpression) select);
      String where = null;
      if (query.getWhere() != null) {
         // Visiting may add tables to from and conditions to joins through owner(), so both are
         // read only after this.
         query.getWhere().accept(this);
         where = out.toString();
      }

      StringBuffer sql = new StringBuffer("SELECT ");
      if (query.isDistinct()) {
         sql.append("DISTINCT ");
      }
      sql.append(list(columns, ", ")).append(" FROM ").append(list(from, ", "));
      // Join conditions come first and are ANDed with the user's condition.
      List conditions = new ArrayList(joins);
      if (where != null) {
         // AND and OR come in parentheses already
         String op = query.getWhere() instanceof OperatorExpression ? ((OperatorExpression) query.getWhere()).getOperator() : "";
         // A condition such as t0."total" > ? becomes (t0."total" > ?) when joins precede it; with
         // no joins it stays as it is.
         conditions.add(joins.isEmpty() || op.equals("AND") || op.equals("OR") ? where : "(" + where + ")");
      }
      if (!conditions.isEmpty()) {
         sql.append(" WHERE ").append(list(conditions, " AND "));
      }
      return sql.toString();
   }

   //--Tables and joins

   /** Adds the entity's table to the FROM list under a new alias. */
   private String table(EntityMetaData entity) {
      // Entity tables use the prefix t, and relation tables use r.
      return addTable(getTableName(entity), "t");
   }

   private String addTable(String table, String prefix) {
      // The alias index is the position in from, so it is unique within one generate() even across
      // the two prefixes: the third table is t2 or r2.
      String alias = prefix + from.size();
      from.add(quote(table) + " " + alias);
      return alias;
   }

   private void join(String alias, List columns, String otherAlias, List otherColumns) {
      for (int i = 0; i < columns.size(); i++) {
         // Pairs columns by index; otherColumns must have at least as many entries as columns.
         joins.add(alias + "." + quote((String) columns.get(i)) + " = " + otherAlias + "." + quote((String) otherColumns.get(i)));
      }
   }

   private String alias(IdentificationVar var) {
      // Null for a variable that was not among the declarations.
      return (String) aliases.get(var);
   }

   private static List qualify(String alias, List columns) {
      List qualified = new ArrayList();
      for (Iterator iter = columns.iterator(); iter.hasNext(); ) {
         qualified.add(alias + "." + quote((String) iter.next()));
      }
      return qualified;
   }

   private static String list(List items, String separator) {
      StringBuffer buffer = new StringBuffer();
      for (Iterator iter = items.iterator(); iter.hasNext(); ) {
         buffer.append(iter.next()).append(iter.hasNext() ? separator : "");
      }
      return buffer.toString();
   }

   /**
    * The alias of the table reached through the single valued CMR fields of the path before its
    * last step; each distinct path prefix is joined once.
    */
   private String owner(NavigationExpression path) {
      // The prefix key starts from the variable's name, so paths from different variables never
      // share a joined table.
      String alias = alias(path.getRoot());
      String key = path.getRoot().getName();
      List steps = path.getSteps();
      // Every step except the last is cast to CmrField; the validator rejects paths that go
      // through a CMP field. For o.customer.name, step customer builds key "o.customer", joins
      // t0."customer" = t1."id" and returns t1, so name is read from t1.
      for (int i = 0; i < steps.size() - 1; i++) {
         CmrField step = (CmrField) steps.get(i);
         key = key + "." + step.getName();
         String target = (String) aliases.get(key);
         // A later path with the same prefix reuses the alias and adds no second join.
         if (target == null) {
            target = table(step.getSinkEntityMetaData());
            join(alias, getReferenceColumns(step.getName(), step.getSinkEntityMetaData()), target, getKeyColumns(step.getSinkEntityMetaData()));
            aliases.put(key, target);
         }
         alias = target;
      }
      return alias;
   }

   /** Joins the table of the collection valued CMR field that ends the path; its alias. */
   private String relation(NavigationExpression path) {
      String owner = owner(path);
      CmrField field = (CmrField) path.getLastExpression();
      // The relation table belongs to the field's source entity; its owner columns carry the same
      // names as that entity's key columns, so both sides of the join use the same list.
      String relation = addTable(getRelationTableName(field.getSourceEntityMetaData(), field.getName()), "r");
      List keys = getKeyColumns(field.getSourceEntityMetaData());
      join(relation, keys, owner, keys);
      return relation;
   }

   /** The columns of the value a path ends in: a CMP field, or the key a CMR field holds. */
   private List columns(NavigationExpression path) {
      String alias = owner(path);
      Symbol last = (Symbol) path.getLastExpression();
      if (last.isCmpField()) {
         // A CMP field is a single column of the owner table.
         return qualify(alias, java.util.Collections.singletonList(last.getName()));
      }
      return qualify(alias, getReferenceColumns(last.getName(), ((CmrField) last).getSinkEntityMetaData()));
   }

   private void append(List columns) {
      // A compound key is written as a row value such as (t1."a", t1."b"); a single column is
      // written bare.
      out.append(columns.size() == 1 ? (String) columns.get(0) : "(" + list(columns, ", ") + ")");
   }

   private void visit(OperatorExpression expression, int operand) {
      ((Expression) expression.getOperands().get(operand)).accept(this);
   }

   //--Visitor

   public void visitLiteral(Literal literal) {
      out.append(literal.toSql());
   }

   public void visitSymbol(Symbol symbol) {
      // The name is quoted with no table alias.
      out.append(quote(symbol.getName()));
   }

   public void visitIdentificationVar(IdentificationVar var) {
      // A variable compares through its key columns, so o = ?1 uses the key of o.
      append(qualify(alias(var), getKeyColumns(var.getEntityMetaData())));
   }

   public void visitAbstractSchemaName(AbstractSchemaName name) {
      out.append(quote(name.getName()));
   }

   public void visitNavigationExpression(NavigationExpression path) {
      append(columns(path));
   }

   public void visitInputParameter(InputParameter parameter) {
      // Appending the "?" and recording its number in the same step keeps the list in placeholder
      // order: ?2 and then ?1 give [2, 1].
      out.append(parameter.toSql());
      parameterIndexes.add(new Integer(parameter.getIndex()));
   }

   public void visitOperatorExpression(OperatorExpression expression) {
      String op = expression.getOperator();
      // NOT LIKE gives not=true and base LIKE. The plain NOT operator has no trailing space, so
      // its base stays NOT.
      boolean not = op.startsWith("NOT ");
      String base = not ? op.substring(4) : op;
      int count = expression.getOperands().size();
      // Binary infix operators are parenthesised, so the nesting of the tree survives without any
      // precedence rules.
      if (base.equals("AND") || base.equals("OR") || "+-*/".indexOf(base) >= 0) {
         out.append("(");
         visit(expression, 0);
         out.append(" " + base + " ");
         visit(expression, 1);
         out.append(")");
      } else if (base.equals("NOT")) {
         out.append("NOT (");
         visit(expression, 0);
         out.append(")");
      } else if (base.equals("NEGATE")) {
         // Unary minus, with no parentheses around the operand.
         out.append("-");
         visit(expression, 0);
      } else if (base.equals("=") || base.equals("<>") || base.startsWith("<") || base.startsWith(">")) {
         visit(expression, 0);
         out.append(" " + base + " ");
         visit(expression, 1);
      } else if (base.equals("BETWEEN")) {
         visit(expression, 0);
         out.append(not ? " NOT BETWEEN " : " BETWEEN ");
         visit(expression, 1);
         out.append(" AND ");
         visit(expression, 2);
      } else if (base.equals("IN")) {
         visit(expression, 0);
         // Operand 0 is the tested value; operands 1 and onward form the list.
         out.append(not ? " NOT IN (" : " IN (");
         for (int i = 1; i < count; i++) {
            out.append(i > 1 ? ", " : "");
            visit(expression, i);
         }
         out.append(")");
      } else if (base.equals("LIKE")) {
         visit(expression, 0);
         out.append(not ? " NOT LIKE " : " LIKE ");
         visit(expression, 1);
         // A third operand is the escape character.
         if (count > 2) {
            out.append(" ESCAPE ");
            visit(expression, 2);
         }
      } else if (base.equals("IS NULL")) {
         visit(expression, 0);
         out.append(not ? " IS NOT NULL" : " IS NULL");
      } else if (base.equals("IS EMPTY") || base.equals("MEMBER OF")) {
         // a subquery on the table of the collection valued CMR field
         boolean empty = base.equals("IS EMPTY");
         NavigationExpression path = (NavigationExpression) expression.getOperands().get(empty ? 0 : 1);
         CmrField field = (CmrField) path.getLastExpression();
         // Joins the path prefix into the outer query; only the relation table is inside the
         // subquery.
         String owner = owner(path);
         String sub = "s" + (subqueries++);
         List keys = getKeyColumns(field.getSourceEntityMetaData());
         out.append(empty != not ? "NOT EXISTS (SELECT 1 FROM " : "EXISTS (SELECT 1 FROM ");
         out.append(quote(getRelationTableName(field.getSourceEntityMetaData(), field.getName())) + " " + sub + " WHERE ");
         for (int i = 0; i < keys.size(); i++) {
            out.append(i > 0 ? " AND " : "").append(sub + "." + quote((String) keys.get(i)) + " = " + owner + "." + quote((String) keys.get(i)));
         }
         if (!empty) {
            out.append(" AND ");
            // The candidate is compared with the reference columns of the relation table, as a row
            // value for a compound key.
            append(qualify(sub, getReferenceColumns(field.getName(), field.getSinkEntityMetaData())));
            out.append(" = ");
            visit(expression, 0);
         }
         out.append(")");
      } else if (base.equals("CONCAT")) {
         // Uses the standard SQL || string operator.
         out.append("(");
         visit(expression, 0);
         out.append(" || ");
         visit(expression, 1);
         out.append(")");
      } else if (base.equals("SUBSTRING")) {
         // The standard form SUBSTRING(string FROM start FOR length).
         out.append("SUBSTRING(");
         visit(expression, 0);
         out.append(" FROM ");
         visit(expression, 1);
         out.append(" FOR ");
         visit(expression, 2);
         out.append(")");
      } else if (base.equals("LOCATE")) {
         // LOCATE(search, string[, start]): 1-based position, 0 when not found
         if (count > 2) {
            // POSITION searches the tail that starts at start, then adds start - 1 to give a
            // position in the whole string, keeping 0 for not found. For LOCATE('b', 'abcb', 3),
            // the tail is cb, POSITION gives 2, and 2 + 3 - 1 = 4. The operands are visited
            // several times, so each input parameter among them is recorded once per visit.
            out.append("CASE WHEN POSITION(");
            visit(expression, 0);
            out.append(" IN SUBSTRING(");
            visit(expression, 1);
            out.append(" FROM ");
            visit(expression, 2);
            out.append(")) = 0 THEN 0 ELSE POSITION(");
            visit(expression, 0);
            out.append(" IN SUBSTRING(");
            visit(expression, 1);
            out.append(" FROM ");
            visit(expression, 2);
            out.append(")) + ");
            visit(expression, 2);
            out.append(" - 1 END");
         } else {
            // Without a start, POSITION already gives 1-based positions and 0 when not found.
            out.append("POSITION(");
            visit(expression, 0);
            out.append(" IN ");
            visit(expression, 1);
            out.append(")");
         }
      } else {
         // LENGTH, ABS, SQRT
         out.append(base.equals("LENGTH") ? "CHAR_LENGTH(" : base + "(");
         visit(expression, 0);
         out.append(")");
      }
   }
}
