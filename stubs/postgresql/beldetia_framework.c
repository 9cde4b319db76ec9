/*
 * Stand-in for the PostgreSQL chemistry cartridge: the only part that plain SQL cannot give, the
 * type modifier of the molecule type, whose argument is a molecule type name as in
 * Molecule('sample'). Names are kept in the table molecule_types (see the SQL script); the
 * modifier is the name's number there.
 */
#include "postgres.h"

#include "catalog/pg_type.h"
#include "executor/spi.h"
#include "fmgr.h"
#include "utils/array.h"
#include "utils/builtins.h"

PG_MODULE_MAGIC;

PG_FUNCTION_INFO_V1(molecule_typmod_in);

Datum
molecule_typmod_in(PG_FUNCTION_ARGS)
{
	ArrayType  *args = PG_GETARG_ARRAYTYPE_P(0);
	Datum	   *elems;
	int			n;
	Oid			argtype = TEXTOID;
	Datum		name;
	bool		isnull;
	int32		typmod;

	deconstruct_array(args, CSTRINGOID, -2, false, TYPALIGN_CHAR, &elems, NULL, &n);
	if (n != 1)
		ereport(ERROR, (errcode(ERRCODE_INVALID_PARAMETER_VALUE),
						errmsg("molecule takes one molecule type name")));
	name = CStringGetTextDatum(DatumGetCString(elems[0]));
	if (SPI_connect() != SPI_OK_CONNECT)
		elog(ERROR, "SPI_connect failed");
	if (SPI_execute_with_args("SELECT public.molecule_type_id($1)", 1, &argtype, &name, NULL, false, 1) != SPI_OK_SELECT
		|| SPI_processed != 1)
		elog(ERROR, "molecule_type_id failed");
	typmod = DatumGetInt32(SPI_getbinval(SPI_tuptable->vals[0], SPI_tuptable->tupdesc, 1, &isnull));
	SPI_finish();
	PG_RETURN_INT32(typmod);
}

PG_FUNCTION_INFO_V1(molecule_typmod_out);

Datum
molecule_typmod_out(PG_FUNCTION_ARGS)
{
	int32		typmod = PG_GETARG_INT32(0);
	char	   *name = "";

	if (typmod >= 0)
	{
		if (SPI_connect() != SPI_OK_CONNECT)
			elog(ERROR, "SPI_connect failed");
		{
			Oid			argtype = INT4OID;
			Datum		arg = Int32GetDatum(typmod);

			if (SPI_execute_with_args("SELECT name FROM public.molecule_types WHERE id = $1", 1, &argtype, &arg,
									  NULL, true, 1) == SPI_OK_SELECT && SPI_processed == 1)
			{
				char	   *value = SPI_getvalue(SPI_tuptable->vals[0], SPI_tuptable->tupdesc, 1);

				name = SPI_palloc(strlen(value) + 5);
				sprintf(name, "('%s')", value);
			}
		}
		SPI_finish();
	}
	PG_RETURN_CSTRING(name);
}
