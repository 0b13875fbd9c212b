'use strict';

angular.module('telmerelApp').directive('toolsSelect', function () {
  return {
    restrict: 'E',
    scope: { item: '=', values: '=', translation: '=' },
    template: '<select class="tools-select form-control" name="{{item.name}}" ng-model="values[item.name]"' +
      ' ng-options="option.value as option.label for option in item.options">' +
      '<option value="">{{translation.selectItem}}</option></select>',
    link: function (scope) {
      // Saved values come back as numbers where they look like numbers, so a saved value is
      // matched to its option by text.
      var value = scope.values[scope.item.name];
      angular.forEach(scope.item.options, function (option) {
        if (value !== null && String(option.value) === String(value)) {
          scope.values[scope.item.name] = option.value;
        }
      });
    }
  };
});
