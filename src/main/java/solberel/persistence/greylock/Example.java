/*
 * Builds two type definitions in memory, writes them through TypeForge, then drives instances
 * through the InstanceForge that DBForgeFactory keeps per type. An instance travels as a Map from
 * property name to value, with its key under "JRunID". The base tables must exist before any type
 * is written, so InitDatabase.create runs first. Every call shares one connection, which the
 * finally block closes.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * A short run of the store on PostgreSQL: creates the base tables, defines example.Person and
 * its child type example.Employee (with a reference and an array of persons), then creates,
 * reads, updates, finds and deletes instances, printing each step.
 * Usage: Example url user [password]
 */
public class Example{

	public static void main(String[] args) throws Exception{
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(args[0]);
		ds.setUser(args[1]);
		// args[0] and args[1] are required; a missing password becomes the empty string.
		ds.setPassword(args.length > 2 ? args[2] : "");
		InitDatabase.create(ds);

		DBForgeFactory factory = new DBForgeFactory(ds);
		TypeForge types = new TypeForge(factory, ds);
		Connection con = ds.getConnection();
		try{
			DBTypeDef person = new DBTypeDef("example.Person");
			add(person, "name", property("java.lang.String", true));
			add(person, "age", property("java.lang.Integer", false));
			// Person must exist before Employee, which names it as parent and as the type of two
			// references.
			types.createType(person, con);
			DBTypeDef employee = new DBTypeDef("example.Employee");
			employee.setParentName("example.Person");
			add(employee, "title", property("java.lang.String", false));
			// A single reference that is not an array, so it has a column in the INSERT list, as
			// addInsertList shows.
			add(employee, "manager", reference(person, false));
			// An array of references, kept in a join table with one row per referenced person.
			add(employee, "team", reference(person, true));
			types.createType(employee, con);
			System.out.println("types: " + types.listTypes(con));

			InstanceForge persons = factory.getInstanceForge("example.Person", con);
			InstanceForge employees = factory.getInstanceForge("example.Employee", con);
			persons.createInstance(instance("example.Person|ann", "Ann", 52), con);
			persons.createInstance(instance("example.Person|cy", "Cy", 23), con);
			persons.createInstance(instance("example.Person|dee", "Dee", 67), con);
			Map bob = instance("example.Employee|bob", "Bob", 31);
			bob.put("title", "clerk");
			// The manager is given as the text of a key, which setArray-style lookups match
			// against the instance name.
			bob.put("manager", "example.Person|ann");
			bob.put("team", new ArrayList());
			employees.createInstance(bob, con);
			InstancePK bobKey = new InstancePK("example.Employee|bob");
			System.out.println("created: " + employees.getInstance(bobKey, con));

			// The update map carries only the key and the properties that change.
			Map update = new HashMap();
			update.put("JRunID", bobKey);
			update.put("title", "lead");
			List team = new ArrayList();
			team.add(new InstancePK("example.Person|cy"));
			update.put("team", team);
			employees.updateInstance(update, con);
			System.out.println("updated: " + employees.getInstance(bobKey, con));

			// The parent's view also lists child instances, so with ages 52, 23, 67 and 31 both Cy
			// and Bob match age < 40.
			Query young = new Query("young", "SELECT \"JRunID\" FROM \"example$Person_view\" WHERE \"age\" < ?", true, null);
			System.out.println("found age < 40: " + persons.findInstances(young, new Object[]{new Integer(40)}, con));
			persons.deleteInstance(new InstancePK("example.Person|dee"), con);
			System.out.println("after deleting dee: " + persons.findAll(con));
		}finally{
			DBUtils.close(con);
		}
	}

	private static void add(DBTypeDef type, String name, DBPropertyDef p){
		p.setName(name);
		type.setProperty(name, p);
	}

	private static DBPropertyDef property(String javaType, boolean searchable){
		DBPropertyDef p = new DBPropertyDef();
		// The Java class name must be a key of _jdbcTypes; an unknown one gives null and unboxing
		// throws NullPointerException.
		p.setJdbcType(((Integer)DBPropertyDef._jdbcTypes.get(javaType)).intValue());
		p.setSearchable(searchable);
		return p;
	}

	private static DBPropertyDef reference(DBTypeDef type, boolean array){
		DBPropertyDef p = new DBPropertyDef();
		p.setDBTypeDef(type);
		p.setRefType(4);
		p.setArray(array);
		return p;
	}

	private static Map instance(String id, String name, int age) throws Exception{
		Map m = new HashMap();
		m.put("JRunID", new InstancePK(id));
		m.put("name", name);
		m.put("age", new Integer(age));
		return m;
	}
}
