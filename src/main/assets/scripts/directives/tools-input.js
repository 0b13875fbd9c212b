'use strict';

angular.module('telmerelApp').directive('toolsInput', function () {
  return {
    restrict: 'E',
    scope: { item: '=', values: '=', translation: '=' },
    template: '<input class="tools-input form-control" type="number" step="any" name="{{item.name}}"' +
      ' ng-model="values[item.name]" placeholder="{{translation.enterValue}}">'
  };
});
