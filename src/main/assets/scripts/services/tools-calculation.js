'use strict';

// Tools state is an object of input and select values by name, for example
// {weight: 70, factor: 1.5}; it is saved as a query string such as "weight=70&factor=1.5".
angular.module('telmerelApp').factory('ToolsCalculation', function () {
  var formulas = {};

  function decodePart(text) {
    try {
      return decodeURIComponent(text.replace(/\+/g, ' '));
    } catch (e) {
      return text;
    }
  }

  // '' is an empty field; text that reads as a number becomes that number.
  function toValue(text) {
    var number = Number(text);
    if (text === '') {
      return null;
    }
    return isFinite(number) && text.trim() === text ? number : text;
  }

  return {
    // Every named item starts at its "default", or null.
    defaults: function (rows) {
      var values = {};
      angular.forEach(rows, function (row) {
        angular.forEach(row.items, function (item) {
          if (item.name) {
            values[item.name] = item['default'] !== undefined ? item['default'] : null;
          }
        });
      });
      return values;
    },

    encodeToolsData: function (values) {
      return Object.keys(values).map(function (name) {
        var value = values[name];
        return encodeURIComponent(name) + '=' + encodeURIComponent(value === null || value === undefined ? '' : value);
      }).join('&');
    },

    decodeToolsData: function (text) {
      var data = {};
      String(text).replace(/^\?/, '').split('&').forEach(function (pair) {
        var i = pair.indexOf('=');
        if (pair) {
          data[decodePart(i < 0 ? pair : pair.slice(0, i))] = toValue(i < 0 ? '' : decodePart(pair.slice(i + 1)));
        }
      });
      return data;
    },

    // Evaluates the formula with each value name as a parameter; an empty value is NaN, and a
    // formula that fails gives NaN.
    calculate: function (formula, values) {
      var names = Object.keys(values).filter(function (name) {
        return /^[A-Za-z_$][\w$]*$/.test(name);
      });
      var key = names.join(',') + ':' + formula;
      try {
        if (!formulas[key]) {
          formulas[key] = new Function(names.join(','), 'return (' + formula + ');');
        }
        return formulas[key].apply(null, names.map(function (name) {
          var value = values[name];
          return value === null || value === undefined || value === '' ? NaN : value;
        }));
      } catch (e) {
        return NaN;
      }
    }
  };
});
