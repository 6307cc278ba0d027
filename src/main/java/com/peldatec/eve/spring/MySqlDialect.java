/*
 * Extends the MariaDB dialect with four extra functions that queries can call by name, each
 * expanded from a SQL pattern and given a fixed result type.
 */
package com.peldatec.eve.spring;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.dialect.MariaDBDialect;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.spi.TypeConfiguration;

public class MySqlDialect extends MariaDBDialect {

   // methods

   @Override
   public void initializeFunctionRegistry(FunctionContributions functionContributions) {
      // The built-in functions are registered first, and the patterns below are added to them.
      super.initializeFunctionRegistry(functionContributions);

      final TypeConfiguration typeConfiguration = functionContributions.getTypeConfiguration();

      // ?1 and ?2 are replaced by the first and second arguments, and the result is typed as an
      // integer because REGEXP yields 1 or 0.
      functionContributions.getFunctionRegistry().registerPattern(
            "REGEXP",
            "?1 REGEXP ?2",
            typeConfiguration.getBasicTypeRegistry().resolve(StandardBasicTypes.INTEGER));

      // DECIMAL(65) uses 65 digits of precision with scale 0, so fractional parts are dropped and
      // the result maps to a big integer.
      functionContributions.getFunctionRegistry().registerPattern(
            "CAST_AS_BIG_INTEGER",
            "CAST(?1 AS DECIMAL(65))",
            typeConfiguration.getBasicTypeRegistry().resolve(StandardBasicTypes.BIG_INTEGER));

      // Scale 9 keeps nine digits after the decimal point out of the 65.
      functionContributions.getFunctionRegistry().registerPattern(
            "CAST_AS_BIG_DECIMAL",
            "CAST(?1 AS DECIMAL(65, 9))",
            typeConfiguration.getBasicTypeRegistry().resolve(StandardBasicTypes.BIG_DECIMAL));

      // no cast applied
      functionContributions.getFunctionRegistry().registerPattern(
            "IMPLICIT_CAST_AS_BIG_DECIMAL",
            "(?1)",
            typeConfiguration.getBasicTypeRegistry().resolve(StandardBasicTypes.BIG_DECIMAL));
   }
}
